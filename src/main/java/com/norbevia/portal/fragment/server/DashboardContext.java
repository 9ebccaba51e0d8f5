/*
 * Holds one stylesheet URI for each of six stylesheet kinds, indexed by the public int constants 0
 * to 5, along with the default skin CSS and the message file name. setStylesheetSource stores a
 * URI in the slot for a kind. setupStylesheet later resolves that slot through the XSLTFactory
 * singleton, passing the message file and the environment's product locale. Both methods reject
 * any index outside the six constants with InvalidParameterException, so sources must be set
 * before their stylesheets are requested.
 */
package com.norbevia.portal.fragment.server;

import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.utils.LocalizableException;

import java.security.InvalidParameterException;

import jd.xml.xslt.Stylesheet;

/**
 * A helper class that translates symbolic stylesheet names into stylesheet Uri.
 */

public class DashboardContext
{

    public static final int XML_AS_HTML_XSLT    = 0;
    public static final int PAGE_XSLT           = 1;
    public static final int PAGELET_XSLT        = 2;
    public static final int SCRIPT_XSLT         = 3;
    public static final int CSS_XSLT            = 4;
    public static final int MESSAGE_AS_JS_XSLT  = 5;

    /**
     * Has one slot per stylesheet constant, and the length 6 matches constants 0 through 5. Adding
     * a constant needs a larger array and a new case label in both switches.
     */
    private String[] _xslturi = new String[ 6 ];
    private String defaultSkinCSS;
    private String messageFile;

    public void setStylesheetSource( int whichStylesheet, String uri )
    {
        switch( whichStylesheet )
        {
            case XML_AS_HTML_XSLT:
            case PAGE_XSLT:
            case PAGELET_XSLT:
            case SCRIPT_XSLT:
            case CSS_XSLT:
            case MESSAGE_AS_JS_XSLT:
                // uri is typed String, so this calls String(String), which throws
                // NullPointerException on a null uri.
                _xslturi[whichStylesheet] = new String(uri);
                break;
            default:
                throw new InvalidParameterException("Invalid stylesheet parameter");
        }
    }

    /**
     * return the stylesheet requested, localized for the product locale of env
     *
     * @param whichStylesheet
     * @param env
     */
    public Stylesheet setupStylesheet(int whichStylesheet, Environment env) throws LocalizableException
    {
        switch( whichStylesheet )
        {
            case XML_AS_HTML_XSLT:
            case PAGE_XSLT:
            case PAGELET_XSLT:
            case SCRIPT_XSLT:
            case CSS_XSLT:
            case MESSAGE_AS_JS_XSLT:
				 {
					 // The message file passed here is whatever setMessageFile stored last, or
					 // null if it was never called.
					 return XSLTFactory.getInstance().getStylesheet(_xslturi[whichStylesheet], null, messageFile, env.getProductLocale(), env, true);
				 }
            default:
                throw new InvalidParameterException("Invalid stylesheet parameter");
        }
    }
    
	/**
	 * @return the defaultSkinCSS
	 */
	public String getDefaultSkinCSS() {
		return defaultSkinCSS;
	}

	/**
	 * @param defaultSkinCSS the defaultSkinCSS to set
	 */
	public void setDefaultSkinCSS(String defaultSkinCSS) {
		this.defaultSkinCSS = defaultSkinCSS;
	}

	public void setMessageFile(String messageFile) {
		this.messageFile = messageFile;
	}

}
