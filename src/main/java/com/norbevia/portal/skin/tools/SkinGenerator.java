package com.norbevia.portal.skin.tools;

import com.norbevia.portal.service.IInputStreamRetriever;
import com.norbevia.portal.utils.StringUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SkinGenerator
{

    public static class VariableInfo {
        /**
         * Shared by all instances and never reset, so ids stay distinct within one JVM run: the
         * first VariableInfo gets "id0", the next "id1".
         */
        static int count = 0;
        String id = "id" + count++;
        String functionName;
        Map<String, String> parameters;
        public VariableInfo(String functionName, Map<String, String> parameters) {
            this.functionName = functionName;
            this.parameters = parameters;
        }
    }
	/**
     * Converts a hex coded color with optional hue, saturation and value
     * offsets and an alpha value into a CSS color value.
     */
    static class RGBColor 
    {
    	int 	r,g,b;
    	float 	hOffset;
    	float   sOffset;
    	float   vOffset;
    	float   alpha;

    	public RGBColor(String value)
    	{
    		this(value,1.f);
    	}
 
    	public RGBColor(String value, float alpha)
    	{
    		this(value,0,0,0,alpha);
    	}
    	
    	public RGBColor(String value, float hOffset, float sOffset, float vOffset, float alpha)
    	{
    		// value must hold six hex digits, with or without a leading '#'. Characters after the
    		// sixth digit are ignored. An empty string, fewer digits or non-hex characters throw
    		// from charAt, substring or parseInt.
    		r = hexToR(value);
    		g = hexToG(value);
    		b = hexToB(value);
    		this.hOffset = hOffset;
    		this.sOffset = sOffset;
    		this.vOffset = vOffset;
    		this.alpha = alpha;
    	}
    	
    	public String toString()
    	{
    		return getValue(r, g, b, hOffset, sOffset, vOffset, alpha);
    	}
    	/**
    	 * Gets the CSS color value of an RGB color (contained in int form) with an optional alpha.
    	 * Float values may be passed in as hue, saturation, and value offsets.
    	 * @return the hex color, "transparent" for an alpha of 0, or an rgba() value otherwise
    	 */
    	private String getValue(int r, int g, int b, float hOffset, float sOffset, float vOffset, float alpha)
    	{
    		float hsv[] = new float[3];
    		// RGBtoHSB gives hue, saturation and brightness as fractions from 0 to 1. The hue
    		// offset is in degrees and is divided by 360 before being added.
    		java.awt.Color.RGBtoHSB(r, g, b, hsv);
    		// a hue offset of 360 is treated as no offset
    		hOffset = (hOffset == 360.f) ? 0 : hOffset;
    		// getHSBColor keeps only the fractional part of the hue, so the whole 360 added or
    		// removed in these branches does not change the resulting color.
    		if(hsv[0] + hOffset > 359.0d || hsv[0] + hOffset < 0.0d)
    		{
    			// wrap around the color wheel
    			if(hOffset < 0)
    			{
    				hsv[0] = hsv[0] + 360.0f + hOffset/360f;
    			}
    			else
    			{
    				hsv[0] = hsv[0] + hOffset/360f - 360.0f;
    			}
    		}
    		else
    		{
    			// For example, a hue of 0.5 with an offset of 90 becomes 0.75.
    			hsv[0] = hsv[0] + hOffset/360f;
    			
    		}
    		// Saturation and value are clamped to [0,1] instead of wrapped: 0.8 with an offset of
    		// 0.3 gives 1.0.
    		if(hsv[1] + sOffset > 1.0d || hsv[1] + sOffset < 0)
    		{
    			// don't wrap around the spectrum
    			if(sOffset < 0)
    			{
    				hsv[1] = 0.0f;
    			}
    			else
    			{
    				hsv[1] = 1.0f;
    			}
    		}
    		else
    		{
    			hsv[1] = hsv[1] + sOffset;
    		}
    		if(hsv[2] + vOffset > 1.0d || hsv[2] + vOffset < 0)
    		{
    			// don't wrap around the spectrum
    			if(vOffset < 0)
    			{
    				hsv[2] = 0.0f;
    			}
    			else
    			{
    				hsv[2] = 1.0f;
    			}
    		}
    		else
    		{
    			hsv[2] = hsv[2] + vOffset;
    		}
    		Color c = Color.getHSBColor(hsv[0], hsv[1], hsv[2]);
    		String returnValue;
    		if(alpha >= 1.0f)
    		{
    			// getRGB returns the color with an opaque alpha byte, so the hex string always has
    			// eight digits. Dropping the first two leaves RRGGBB: pure red gives "ffff0000",
    			// then "#ff0000" in lowercase.
    			returnValue = Integer.toHexString(c.getRGB());
    			returnValue = "#"+returnValue.substring(2, returnValue.length());
    		}
    		else if (alpha == 0.f)
    		{
    			returnValue = "transparent";
    		}
    		else
    		{
    			// Any alpha below 1 other than 0 lands here, printed as a Java float: red at 0.5
    			// gives "rgba(255,0,0,0.5)".
    			returnValue = "rgba("+c.getRed()+","+c.getGreen()+","+c.getBlue()+","+alpha+")";
    		}
    		return returnValue;
    	}
    	
    	/**
    	 * get red component of a six digit hex string. 
    	 */
    	private int hexToR(String color) 
    	{ return Integer.parseInt((cutHex(color)).substring(0,2),16);}
        
        /**
         * gets green component of a six digit hex string. 
         */
    	private int hexToG(String color) 
    	{ return Integer.parseInt((cutHex(color)).substring(2,4),16);}
        
        /**
         * gets the blue component of a six digit hex string. 
         */
    	private int hexToB(String color) 
    	{ return Integer.parseInt((cutHex(color)).substring(4,6),16);}
        
    	/**
    	 * cuts the '#' if it exists from the hex coded color value, otherwise returns c itself.
    	 */
    	private String cutHex(String c) 
    	{ return (c.charAt(0)=='#') ? c.substring(1,7):c;}	
    	
    }
	static List<String> SKELETON_EXTENSIONS = new ArrayList<String>();
    static {
        // Only skeletons whose extension equals "xml" exactly are processed, and the match is
        // case-sensitive.
        SKELETON_EXTENSIONS.add("xml");	
    }

	public static final String MACRO_SKIN = "$SKIN$";
	public static final String MACRO_WEB ="$WEB$";

	static String expandMacros(String s, Map<String, String> macros)
	/*** Expands macros in the string according to macros table,
	 * replacing each macro once in map order.
	 */
	{
		String result = s;
		if (macros == null)
			return result;
		// The iteration order of the given map decides replacement order. A macro value that
		// contains another macro name is expanded only if that macro is visited later.
		for (Map.Entry<String, String> mapEntry : macros.entrySet()) {
			String macro = mapEntry.getKey();
			String value = mapEntry.getValue();

			result = StringUtils.replaceMacro(result, macro, value);
		}
		return result;
	}
	/**
	 * Generated skin output that can be written to a file or read as bytes.
	 */
	interface SkinOutput
	{
		public void writeToFile(File out) throws Exception;
		public byte [] getBytes();
	}
	
	/**
	 * Non-static, so each instance is bound to the SkinGenerator that created it.
	 */
	class TextSkinOutput implements SkinOutput
	{
		private String value;
		public TextSkinOutput(String value)
		{
			this.value = value;
		}
		public void writeToFile(File out) throws Exception 
		{
			if(out.exists())
			{
				out.delete();
			}
			out.createNewFile();
			FileWriter fileWriter = new FileWriter(out, java.nio.charset.StandardCharsets.UTF_8);
			try {
				fileWriter.write(value);
			} finally {
				fileWriter.close();
			}
		}
		@Override
		public byte[] getBytes() 
		{
			try {
				// Every Java platform must support UTF-8, so the catch and the null return are not
				// reached in practice.
				return value.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
    private Map<String, ISkinFunction> skinFunctionMap = new HashMap<String, ISkinFunction>();

    private Element skinRootElement;
    
    
    // if true, output will contain variable placeholders and each variable is recorded
    // with the parameters of its skin function
    // if false, values will be resolved
	private boolean isKeepVariableMacro;

	private List <VariableInfo> variableList = new ArrayList<VariableInfo>();
    public List <VariableInfo> getVariables() { return variableList; }

    

    /**
     * Builds a pattern matching calls of the registered skin functions;
     * the pattern is not stored.
     */
    private void initializeScannerPattern()
    {
    	// With only skinValue registered, the pattern is \$(skinValue)\(([^\)]*)\). It matches
    	// "$skinValue(a/b)" with the arguments, which cannot contain ')', in group 2. Alternatives
    	// follow HashMap key order.
    	StringBuilder patternBuilder = new StringBuilder();
    	patternBuilder.append("\\$(");
    	for(Iterator<String> iterator = skinFunctionMap.keySet().iterator(); iterator.hasNext();)
    	{
    		patternBuilder.append(iterator.next());
    		if(iterator.hasNext())
    		{
    			patternBuilder.append("|");
    		}
    	}
    	patternBuilder.append(")\\(([^\\)]*)\\)");
    }

    private void initializeFunctions()
    {
        ISkinFunction function = new SkinValueFunction();
        function.setMacros(macros);
        // Functions are keyed by their own name, which must equal the local name of the skeleton
        // element that invokes them. A later function with the same name replaces the earlier one.
        skinFunctionMap.put(function.getName(), function);
        
        function = new CSSStylesFunction();
        function.setMacros(macros);
        skinFunctionMap.put(function.getName(), function);		
    }
    
    // generated outputs keyed by their path relative to the output location
    Map<String,SkinOutput> outputMap;
    private Map<String, String> macros;
    SkinGenerator(InputStream skin)
    {
    	this.outputMap = new HashMap<String,SkinOutput>();
    	loadSkinSpecification(skin);
    	// In variable mode, skin functions emit placeholders and record each call in variableList
    	// instead of resolving values.
    	this.isKeepVariableMacro = true;
        // Runs while macros is still null, so each function is handed null rather than the map
        // created below. expandMacros returns text unchanged for a null map.
        initializeFunctions();
        initializeScannerPattern();
    	this.macros = new HashMap<String, String>();
    }

    /**
     * Instantiates and initializes an instance of this class.
     * @param skin Location of the skin specification.
     */
    public SkinGenerator(String skin, Map <String, String> macros) throws FileNotFoundException
    {
    	this (new FileInputStream(new File(skin)), macros);
    }
    /**
     * Instantiates and initializes an instance of this class.
     * @param skin Skin specification as an input stream.
     *
     */
    public SkinGenerator(InputStream skin, Map <String, String> macros)
    {
    	// Assigned before initializeFunctions, which hands this same map to every function.
    	this.macros = macros;
    	this.outputMap = new HashMap<String,SkinOutput>();
        loadSkinSpecification(skin);
    	this.isKeepVariableMacro = false;
        initializeFunctions();
        initializeScannerPattern();
    }

    private IInputStreamRetriever inputStreamRetriever = null;
    /**
	 * @param inputStreamRetriever the inputStreamRetriever to set
	 */
	public void setInputStreamRetriever(IInputStreamRetriever inputStreamRetriever) {
		this.inputStreamRetriever = inputStreamRetriever;
	}

	/**
	 * Generates the skin outputs for resources found in the given location.
	 * @param resourceLocation Locations where skin resources are found.
	 * @throws Exception 
	 */
    public void generateOutput(String resourceLocation) throws Exception
    {
    	File resourceDirectory = new File(resourceLocation);
        // Only existence is checked; a plain file is processed as a single skeleton by
        // scanFolderAndGenerateOutputs.
        if(resourceDirectory.exists() == false)
        {
            throw new Exception("Skin resource directory not found: "+resourceDirectory.getAbsolutePath());
        }

        scanFolderAndGenerateOutputs(resourceDirectory, "");
    }    
    
    public void generateOutput(String resourceLocation, String outputLocation) throws Exception
    {
    	generateOutput(resourceLocation);
        // outputMap keeps entries from earlier generateOutput calls on this instance, so those are
        // written again. Keys begin with a separator: "out" plus "/sub/a.css" gives
        // "out//sub/a.css", which File normalizes.
        for (Map.Entry<String, SkinOutput> outputEntry : outputMap.entrySet()) {
        	File file = new File(outputLocation + File.separator + outputEntry.getKey());
        	File parent = file.getParentFile();
            parent.mkdirs();
        	outputEntry.getValue().writeToFile(file);
        }
    }

    private void scanFolderAndGenerateOutputs(File resource, String outputLocation) throws Exception
	{
        if(resource.isDirectory())
        {
            // listFiles gives no guaranteed order, so variable ids in variableList can be assigned
            // in a different file order between runs.
            File[] files = resource.listFiles();
            for(File file : files)
            {
                if(file.isDirectory())
                {
                    // Output keys mirror the folder tree below the resource root, starting from
                    // "". sub/a.xml with a css root element is keyed "/sub/a.css", using the
                    // platform separator.
                    scanFolderAndGenerateOutputs(file, outputLocation + File.separator + file.getName());
                }
                else
                {
                    generateOutput(file, outputLocation);
                }
            }
        }
        else
        {
            generateOutput(resource, outputLocation);
        }
    }
    

	private String rootPath = null;
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

    /**
     * Generates the skin output file.
     * @param skeletonFile Skeleton input file.
     * @param outputDirectory Output directory wherein the generated skin file will be placed.
     * @throws Exception 
     */
    public void generateOutput(File skeletonFile, String outputDirectory) throws Exception
    {        
    	// Replaced for every skeleton processed here, so includes resolve against each skeleton's
    	// own folder and any value given to setRootPath is overwritten.
    	rootPath = skeletonFile.getParent();
        String skeletonFileName = skeletonFile.getName();
        // The last dot separates the extension: "a.b.xml" gives extension "xml" and base name
        // "a.b". A name without a dot has an empty extension and is skipped.
        int index = skeletonFileName.lastIndexOf('.');
        String extension;
        String fileNameWithoutExtension;
        if(index != -1)
        {
            extension = skeletonFileName.substring(index + 1);
            fileNameWithoutExtension = skeletonFileName.substring(0, index);
        }
        else
        {
            extension = "";
            fileNameWithoutExtension = skeletonFileName;
        }        
                
        if (false == SKELETON_EXTENSIONS.contains(extension))
        {
        	return; // if the extension is not a skeleton, then do nothing
        }
        StringBuffer result = new StringBuffer();
        String type = generateOutputFromSkeleton(new Skeleton(skeletonFile), result);
        // The new extension is the root element's local name: menu.xml with a css root element
        // becomes menu.css.
        this.outputMap.put(outputDirectory + File.separator + fileNameWithoutExtension + "."+type, new TextSkinOutput(result.toString()));
    }

    // Generate output for the skeleton, wherein the type of file is dependent on the root element of the skeleton.
    public String generateOutputFromSkeleton(Skeleton skeleton, StringBuffer sb) throws Exception
    {
        return generateOutputFromResolvedSkeletonXML(resolveSkeletonXML(skeleton.getXML()), sb);
    }

    // this resolves the includes in the skeleton XML
    private String resolveSkeletonXML(String xml) {
    	// Returns null for null input; a filtering failure is thrown as a RuntimeException.
    	if (xml != null) {
    		try {
    		    SkeletonXmlPIFilter filter = new SkeletonXmlPIFilter(xml);
    			filter.setRootPathForIncludes(rootPath);
    			filter.setInputStreamRetriever(inputStreamRetriever);
    			filter.process();
    			return filter.getResult();
    		} catch (XMLStreamException e) {
    			throw new RuntimeException(e);
    		}
    	}
    	return null;
    }
    /**
     * Generates the skin output from the given resolved skeleton.
     * @param strXml The resolved skeleton XML.
     * @param sb Buffer the generated output is appended to.
     * @return the local name of the skeleton's root element, used as the output type
     * @throws Exception 
     */
    private String generateOutputFromResolvedSkeletonXML(String strXml, StringBuffer sb) throws Exception
    {        
    	XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(strXml));
        
        String outputType = null;
        
        boolean isTopLevelElement = true;
        SkinParseState skinStateMap = new SkinParseState();
        ISkinFunction skinFunction = null;
        while (xsr.hasNext())
        {
        	int event = xsr.next();
  
        	if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA || event == XMLStreamConstants.SPACE) {
        		// The reader may reuse its character buffer on the next event, so the text is
        		// copied out now.
        		String xmlStringFragment = new String(xsr.getTextCharacters(), xsr.getTextStart(), xsr.getTextLength());
        		// End events are not handled, so skinFunction stays set after its element ends.
        		// Text up to the next start element passes through its parseText, which is how
        		// image CSS lands after the following declaration.
        		if (skinFunction != null) {
        			xmlStringFragment = skinFunction.parseText(xmlStringFragment, skinStateMap);
        		}
        		sb.append( xmlStringFragment);
        		continue;
        	}

            if (event == XMLStreamConstants.START_ELEMENT)
            {
                // The root element only names the output type. Neither it nor any other element
                // tag is written; only text and function results are.
                if(isTopLevelElement == true)
                {
                    isTopLevelElement = false;
                    outputType = xsr.getLocalName();
                    continue;
                }
                
                // Each new element drops state left by the previous function, so pending image CSS
                // is lost if no ';' appeared before it.
                skinStateMap.clearState();
                String name = xsr.getLocalName();
                
                Map <String, String> params = new HashMap <String, String>();
                int attributeCount = xsr.getAttributeCount();
                for (int i = 0; i < attributeCount; i++)
                {
                	// Attributes are keyed by local name; with equal local names in different
                	// namespaces the last one wins.
                	params.put(xsr.getAttributeLocalName(i), xsr.getAttributeValue(i));
                }
                
                // Elements with no registered function set skinFunction to null, so the text that
                // follows is copied unchanged.
                skinFunction = skinFunctionMap.get(name);
                if(skinFunction != null)
                {
                	if (isKeepVariableMacro) {
                		sb.append(skinFunction.generateSmuVariables(skinRootElement, params, skinStateMap, variableList));
                	} else {
                		sb.append(skinFunction.execute(skinRootElement, params, skinStateMap));
                	}
                }
            }
        }
        
        return outputType;
    }
    
    private void loadSkinSpecification(InputStream in) throws RuntimeException
    {
        SAXReader saxreader = new SAXReader();
        try
        {
        	// External general and parameter entities are turned off so the skin specification
        	// cannot pull in outside files.
        	saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(SAXException e)
        {
        	// the parser does not support these features; keep its defaults
        }
        try
        {
        	 // The input is decoded as UTF-8 whatever encoding the XML declaration names, since
        	 // the parser receives characters.
        	 skinRootElement = saxreader.read(new InputStreamReader(in, "UTF-8")).getRootElement();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }
    
   private static void displayUsage()
    {
        System.out.println("Usage Options");
        System.out.println("-src=<Skeleton source folder>");
        System.out.println("-dest=<Output destination folder>");
        System.out.println("-skin=<skin specification>");
    }

    public static void main(String[] args)
    {
        Map <String, String> parameters = getParameters(args);
        String src = parameters.get("src");
        String dest = parameters.get("dest");
        String skin = parameters.get("skin");
        String skinName = parameters.get("skinName");
        String webcontent = parameters.get("webcontent");
        
        if (false == validateParameters(src ,dest,skin)) {
        	return;
        }
        Map <String, String> macros = new HashMap <String, String>();
        // skinName and webcontent are optional; when they are absent, null is stored as the macro
        // value.
        macros.put(MACRO_SKIN,  skinName);
        macros.put(MACRO_WEB, webcontent);
        try
        {
        	SkinGenerator g = new SkinGenerator(skin, macros);
            g.generateOutput(src,dest);
            System.out.println("done");
            // Exit status is 0 on success and 1 on any failure.
            System.exit(0);
        }
        catch(Exception e)
        {
            System.out.println("An error occured while generating skin files.");
            e.printStackTrace();
            System.exit(1);
        }
    }

	private static boolean validateParameters(String src, String dest, String skin) {
		// With all three missing, only the usage text is printed.
		if(src == null && dest == null && skin == null)
		{
		    displayUsage();
		    return false;
		}
		
		if(src == null)
		{
		    System.out.println("Missing skeleton source folder");
		    displayUsage();
		    return false;
		}
		
		if(dest == null)
		{
		    System.out.println("Missing output destination folder");
		    displayUsage();
		    return false;
		}
		
		if(skin == null)
		{
		    System.out.println("Missing skin specification");
		    displayUsage();
		    return false;
		}
		
		return true;
	}
    
    private static Map <String, String> getParameters(String[] args)
    {
        Map <String, String> params = new HashMap <String, String>();
        for(String s : args)
        {
            // split breaks on every '=', so "-a=b=c" yields the value "b". "-src=" yields "",
            // which is not null and passes validation.
            String [] nvp = s.split("=");
            if(nvp.length > 0)
            {
                String name = nvp[0];
                // The leading '-' is optional, and a repeated name keeps its last value.
                if(name.startsWith("-"))
                {
                    name = name.substring(1);
                }
                String value = nvp.length > 1 ? nvp[1] : "";
                params.put(name, value);
            }
        }
        return params;
    }
}
