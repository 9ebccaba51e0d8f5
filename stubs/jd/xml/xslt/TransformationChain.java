// Stand-in for the jd.xml XSLT processor (not available): runs transformations in turn, each on the output of the one before.
package jd.xml.xslt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jd.xml.util.XmlSource;
import jd.xml.xslt.format.OutputFormat;

import org.xml.sax.SAXException;

public class TransformationChain implements Transformation
{
    private List<Transformation> transformations = new ArrayList<Transformation>();

    public void addTransformation(Transformation transformation)
    {
        transformations.add(transformation);
    }

    public void transform(XmlSource source, XsltResult result) throws IOException, SAXException
    {
        int last = transformations.size() - 1;
        for (int i = 0; i < last; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformations.get(i).transform(source, new XsltResult("", out, false));
            source = new XmlSource("", new ByteArrayInputStream(out.toByteArray()), true);
        }
        if (last >= 0)
            transformations.get(last).transform(source, result);
    }

    /**
     * The format of the last transformation, which writes the result.
     */
    public OutputFormat getOutputFormat()
    {
        return transformations.isEmpty() ? null : transformations.get(transformations.size() - 1).getOutputFormat();
    }
}
