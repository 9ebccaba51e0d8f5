// Stand-in for the maker's passport cookie (not available): the cam_passport cookie value as the CAM element of a
// bus header, <CAM><CAMPassport><id>value</id></CAMPassport></CAM>.
package com.norbevia.ccl4j.bibus;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CAMCookie
{
    private final String passportID;

    CAMCookie(String passportID)
    {
        this.passportID = passportID;
    }

    public Element asXML() throws DocumentException
    {
        if (passportID == null || passportID.trim().length() == 0)
            throw new DocumentException("empty passport cookie");
        Element cam = DocumentHelper.createElement("CAM");
        cam.addElement("CAMPassport").addElement("id").setText(passportID.trim());
        return cam;
    }
}
