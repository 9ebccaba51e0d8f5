/*
 * Collects the fixed names used across the fragment server: top-level constants for frag- prefixed
 * names and the plain values that go with some of them, plus static nested classes that group XML
 * element and attribute names by document kind, such as root settings, fragments, pages,
 * applications and errors. Nothing is computed, and the only constant that is not a String is a
 * QName in FRAGMENT_CM_PROVIDER. Several values repeat across or within groups, such as "id",
 * "href", "label" and "validator", so such a name has meaning only together with the element it
 * appears under.
 */
package com.norbevia.portal.fragment.server;

import javax.xml.namespace.QName;

/**
 * Holds only static constants and static nested classes, so every member is reached through the
 * class name.
 */
public class Constants {

    /**
     * A plain camel-case word without the frag- prefix used by the names below.
     */
    public static final String		INVALID_CREDENTIAL_CODE							= "invalidCredentials";

    /**
     * Holds a name, a slash and a three-part dotted number in one string.
     */
    public static final String IWIDGET_CONTROLLER_VERSION = "fragment/1.1.0";

    /**
     * Every value from here through FRAG_CHANNEL starts with "frag-".
     */
    public static final String FRAG_ID = "frag-id";

    public static final String FRAG_PRODUCER = "frag-producer";
    public static final String FRAG_RESOURCE = "frag-resource";
    public static final String FRAG_CUSTOM = "frag-custom";
    /**
     * Starts with the whole of FRAG_CUSTOM's value, so a prefix match on "frag-custom" would also
     * accept this name.
     */
    public static final String FRAG_CUSTOM_PROPERTIES = "frag-customProperties";
    public static final String FRAG_AGENT = "frag-agent";
    public static final String FRAG_PORTALAGENT="frag-portalAgent";
    public static final String FRAG_DELEGATE="frag-delegate";
    
    public static final String FRAG_MODE = "frag-mode";
    public static final String FRAG_WINDOWSTATE = "frag-windowState";
    public static final String FRAG_SUBFRAGMENT = "frag-subfragment";
    public static final String FRAG_MARKUPID = "frag-markupid";

    public static final String FRAG_STATE = "frag-state";
    /**
     * "frag-sub" is a prefix of FRAG_SUBFRAGMENT's value, so telling the two apart takes a
     * comparison of whole names.
     */
    public static final String FRAG_SUB = "frag-sub";
    public static final String FRAG_URLTYPE = "frag-urlType";
    public static final String FRAG_ACTION = "frag-action";
    public static final String FRAG_EVENT = "frag-event";
    public static final String FRAG_CHANNEL = "frag-channel";
    
    public static final String FRAG_GATEWAY = "frag-gateway";
    public static final String FRAG_WEBCONTENT = "frag-webcontent";
	public static final String FRAG_AUTHTOKEN = "frag-authToken";
    public static final String FRAG_EMBED = "frag-embed";
    /**
     * These three values are bare words without the frag- prefix, grouped under FRAG_EMBED by
     * name.
     */
    public static final String FRAG_EMBED_SCRIPT = "script";
    public static final String FRAG_EMBED_HEADER = "header";
    public static final String FRAG_EMBED_BODY = "body";
    
    public static final String FRAG_PARAM_DEBUG = "frag-debug";
    /**
     * Like the embed values, these debug words carry no prefix; only FRAG_PARAM_DEBUG has one.
     */
    public static final String FRAG_DEBUG_ROUTING = "routing";
    public static final String FRAG_DEBUG_RESTART = "restart";
    public static final String FRAG_DEBUG_SRC = "src";
    public static final String FRAG_DEBUG_XML = "xml";
    public static final String FRAG_DEBUG_CONTROLLER = "controller";

    public static final String FRAG_VALIDATOR="frag-validator";
    public static final String FRAG_SIGNNAME="frag-signname";
    public static final String FRAG_SIGNVALUE="frag-signvalue";
    public static final String FRAG_DIRECTIVE="frag-directive";
    /**
     * A hyphenated plain value, unlike the frag- names around it.
     */
    public static final String FRAG_DIRECTIVE_META_ONLY="meta-only";
    
    public static final String FRAG_DOCTYPE="frag-doctype";
    
    /**
     * A top-level attribute name with no prefix.
     */
    public static final String ATTR_VERSION = "version";

    /**
     * Marker to hold in the producer map, flagging the producer stored as the
     * key as invalid.
     */

    public static final String PRODUCER_INVALID_MARKER = "+++PRODUCER_IS_INVALID+++";

    /**
     * Names for the root settings document; every value is unique within this class, though some,
     * such as "name", recur in other classes.
     */
    public static class XML_ROOT {

	public static final String TAG_ROOT = "root";

	public static final String TAG_SETTINGS = "settings";

	public static final String TAG_SETTINGS_LOGGING = "logging";

	public static final String TAG_SETTINGS_GATEWAY = "gateway";

	public static final String TAG_SETTINGS_APPLICATION_GATEWAY = "applicationGateway";
	
	public static final String TAG_SETTINGS_CONTEXT_PATH = "contextPath";

	public static final String TAG_SETTINGS_HELP_PATH = "helpPath";

	public static final String TAG_SETTINGS_HELP_SUPPORTED_LANGS = "helpSupportedLangs";

	public static final String TAG_SETTINGS_HELP_DEFAULT_BOOK = "helpDefaultBook";

	/**
	 * The same word appears with the frag- prefix as FRAG_DOCTYPE.
	 */
	public static final String TAG_SETTINGS_DOCTYPE = "doctype";
	
	public static final String TAG_SETTINGS_PRODUCTLOCALE = "productLocale";
	
	public static final String TAG_SETTINGS_ISRTL = "isRTL";
	
	public static final String TAG_SETTINGS_SKIN = "skin";
	
	public static final String TAG_SETTINGS_BROWSER_AGENT = "browserAgent";

	public static final String TAG_SETTINGS_FIXED_PAGE="pageFixed";
	
	public static final String TAG_SETTINGS_RESPONSE_PATTERN="responsePattern";
	
	public static final String TAG_SETTINGS_COOKIE_SECURE="cookieSecure";
	
	public static final String TAG_USER_INFO = "userInfo";

	/**
	 * Both user info values are all lower case, unlike the camel-case values around them.
	 */
	public static final String ATTR_USER_INFO_USER_NAME = "username";

	public static final String ATTR_USER_INFO_USERID = "userid";

	public static final String TAG_DEBUG = "debug";

	public static final String TAG_DEBUG_FILE = "debugFile";

	public static final String TAG_DEBUG_IELITE_FILE = "debugIELiteFile";

	public static final String TAG_DEBUG_IELITE_LEVEL = "debugIELiteLevel";

	public static final String TAG_DEBUG_OBJECTS = "debugObjects";

	public static final String TAG_DEBUG_OBJECT = "debugObject";

	public static final String ATTR_DEBUG_OBJECT_NAME = "name";

	public static final String ATTR_DEBUG_OBJECT_SETTING = "setting";

    }

    /**
     * Names for the fragment document; within this class "id", "href", "type", "label",
     * "validator" and "validate" each appear more than once, so they are told apart only by their
     * parent element.
     */
    public static class XML_FRAGMENT {

	public static final String TAG_FRAGMENT = "fragment";

	public static final String TAG_FRAGMENT_ID = "id";

	public static final String TAG_META = "meta";

	public static final String TAG_META_TRANSIENT_PROPERTIES = "transientProperties";
	
	public static final String TAG_META_CUSTOM_PROPERTIES = "customProperties";

	public static final String TAG_META_MODES = "modes";	

	public static final String TAG_META_REQUIRED_CAPABILITIES = "requiredCapabilities";

	public static final String TAG_META_WINDOW_STATES = "windowStates";	

	public static final String ATTR_META_PROPERTY_NAME = "name";
	
	public static final String ATTR_META_CONTROL_GROUP = "group";

	/**
	 * Named TITLE but holds "label", the same value as TAG_META_PROPERTY_CONTROL_GROUPS_LABEL.
	 */
	public static final String TAG_META_PROPERTY_TITLE = "label";
	
	public static final String TAG_META_PROPERTY_HINT = "hint";

	public static final String TAG_META_PROPERTY_DATATYPE = "datatype";
	
	public static final String TAG_META_PROPERTY_CONTROL = "control";	
	
	public static final String TAG_META_PROPERTY_CONTROL_GROUPS = "controlGroups";
	
	public static final String TAG_META_PROPERTY_CONTROL_GROUPS_LABEL = "label";	
	
	public static final String ATTR_META_PROPERTY_CONTROL_GROUPS_ID = "id";

	public static final String ATTR_META_LOCALIZED_LANG = "lang";
	
	/**
	 * Together with the next constant and ATTR_META_LOCALIZED_LANG this identifies xml:lang; the
	 * XML Namespaces standard permanently binds this namespace to the prefix xml, so neither value
	 * is free to change.
	 */
	public static final String ATTR_META_LOCALIZED_LANG_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
	public static final String ATTR_META_LOCALIZED_LANG_NAMESPACE_PREFIX = "xml";
	
	public static final String ATTR_META_LOCALIZED_RESOURCEID = "resourceName";
	
	public static final String TAG_META_PROPERTY_DEFAULT = "default";	
	
	public static final String TAG_META_PROPERTY_DEFAULT_VALUE = "value";
	
	public static final String TAG_META_PROPERTY_DEFAULT_ENUM = "enum";
		
	public static final String TAG_MARKUP = "markup";

	public static final String ATTR_MARKUP_ID = "id";

	public static final String TAG_MARKUP_MIMETYPE = "mimeType";

	public static final String TAG_MARKUP_STRING = "markupString";

	public static final String TAG_MARKUP_XML = "markupXml";

	public static final String TAG_SUBFRAGMENT = "subfragment";

	public static final String ATTR_SUBFRAGMENT_ID = "id";

	public static final String ATTR_SUBFRAGMENT_HREF = "href";

	public static final String TAG_STATE = "state";

	public static final String TAG_DELAY = "delay";
	
	public static final String TAG_DELAY_PERIOD = "period";
	
	public static final String TAG_DELAY_MESSAGE = "message";

	public static final String TAG_LIBRARY = "library";

	public static final String ATTR_LIBRARY_TYPE = "type";

	public static final String ATTR_LIBRARY_HREF = "href";

	public static final String TAG_NEW_WINDOWSTATE = "newWindowState";

	public static final String TAG_NEW_MODE = "newMode";

	public static final String TAG_CSS = "css";

	public static final String ATTR_CSS_TYPE = "type";

	public static final String ATTR_CSS_MEDIA = "media";

	public static final String ATTR_CSS_HREF = "href";

    public static final String TAG_MENU = "menu";

	public static final String ATTR_MENU_ID = "id";

	public static final String TAG_MENU_TITLE = "title";

	public static final String TAG_MENU_ACTION = "action";

    public static final String TAG_PREFERRED_TITLE = "preferredTitle";
    
    public static final String TAG_FRAGMENT_VALIDATOR = "validator";
    
    /**
     * Same value as TAG_FRAGMENT_VALIDATOR just above; which one applies depends only on the
     * surrounding element.
     */
    public static final String TAG_FRAGMENT_MARKUP_VALIDATOR = "validator";
    /**
     * Same value as TAG_META_PROPERTY_VALIDATE below.
     */
    public static final String TAG_FRAGMENT_MARKUP_VALIDATOR_PARAM_VALIDATE = "validate";
    
    public static final String TAG_FRAGMENT_VALIDATOR_REMOTE = "remote";
    public static final String TAG_FRAGMENT_VALIDATOR_CLIENT = "client";
    
    public static final String TAG_META_PROPERTY_VALIDATOR = "globalValidator";
    public static final String TAG_META_PROPERTY_VALIDATE = "validate";
	public static final String ATTR_META_VALIDATION_BYPASS = "bypassValidation";
    
     
	public static final String ATTR_PARAMETER_SKIP_JAVASCRIPT="skipJavaScript";

	}

    /**
     * Uses the same id and href value pair as subfragments and fragment instances.
     */
    public static class XML_FRAGMENT_REFERENCE {

	public static final String TAG_FRAGMENT_REFERENCE = "fragmentReference";

	public static final String ATTR_FRAGMENT_REFERENCE_ID = "id";

	public static final String ATTR_FRAGMENT_REFERENCE_HREF = "href";
    }

    /**
     * Names for the page document; TAG_LAYOUT_FRAGMENT holds the same value as
     * XML_FRAGMENT.TAG_FRAGMENT.
     */
    public static class XML_PAGE {

	public static final String TAG_PAGE = "page";

	public static final String TAG_PAGE_ID = "id";
	
	public static final String TAG_PAGE_PATH = "path";

	public static final String TAG_PAGE_TRANSIENT_GLOBAL = "transientGlobal";

	public static final String TAG_LAYOUT = "layout";

	public static final String TAG_LAYOUT_COLUMN = "column";

	public static final String TAG_LAYOUT_ROW = "row";	

	public static final String ATTR_LAYOUT_REFID = "refid";

	public static final String ATTR_LAYOUT_WIDTH = "width";

	public static final String TAG_LAYOUT_FRAGMENT = "fragment";

	public static final String TAG_FRAGMENT_INSTANCE = "fragmentInstance";

	public static final String ATTR_FRAGMENT_INSTANCE_ID = "id";

	public static final String ATTR_FRAGMENT_INSTANCE_HREF = "href";

    }
    
    /**
     * Names for the application document; "validator" and "href" repeat values from XML_FRAGMENT.
     */
    public static class XML_APPLICATION {

	public static final String TAG_APPLICATION="application";
	
	public static final String TAG_DEFAULT="default";
    
    public static final String ATTR_DEFAULT_HREF = "href";
    
    public static final String TAG_VALIDATOR = "validator";
    
    public static final String ATTR_VALIDATOR_HREF = "href";
    
    public static final String ATTR_VALIDATOR_NAMESPACE = "namespace";
    
    /**
     * The only hyphenated value in this class.
     */
    public static final String ATTR_VALIDATOR_NAMESPACE_ALIAS = "namespace-alias";
    
    public static final String TAG_LIBRARIES = "libraries";
    
    public static final String TAG_STYLES = "styles";

	
	};

	/**
	 * "title" also appears in XML_FRAGMENT as TAG_MENU_TITLE.
	 */
	public static class XML_INFO {

	public static final String TAG_INFO = "info";
	
	public static final String TAG_TITLE="title";
	
	public static final String TAG_DISPLAY="display";

	}

	/**
	 * Shares "param" and "name" with XML_PARAMS, so the two groups differ only in their outer
	 * element, "custom" versus "params".
	 */
	public static class XML_CUSTOM {

	public static final String TAG_CUSTOM = "custom";
	
	public static final String TAG_CUSTOM_UPDATE = "customUpdate";

	public static final String TAG_CUSTOM_PARAM = "param";

	public static final String ATTR_CUSTOM_PARAM_NAME = "name";

	}

	public static class XML_PARAMS {

	public static final String TAG_PARAMS = "params";

	public static final String TAG_PARAMS_PARAM = "param";

	public static final String ATTR_PARAMS_PARAM_NAME = "name";

	}

	/**
	 * Its "name" value matches the name attribute in XML_CUSTOM and XML_PARAMS.
	 */
	public static class XML_TRANSIENT {

	public static final String TAG_TRANSIENT_UPDATE = "transientUpdate";
	
	public static final String ATTR_TRANSIENT_PARAM_NAME = "name";

	public static final String ATTR_TRANSIENT_PARAM_SCOPE = "scope";

	public static final String ATTR_TRANSIENT_PARAM_CHANNEL = "channel";

	}

	/**
	 * "message" matches XML_FRAGMENT.TAG_DELAY_MESSAGE.
	 */
	public static class XML_ERROR {

	public static final String TAG_ERROR = "error";

	public static final String TAG_ERROR_CODE = "code";	

	public static final String TAG_ERROR_MESSAGE = "message";

	public static final String TAG_ERROR_DETAILS = "details";

	}
	
	/**
	 * The string values here are snake_case, unlike the camel-case names elsewhere.
	 * CM_OBJECT_DATATYPE equals any QName with the same namespace URI and local part "object",
	 * since QName equality ignores the prefix "cmobj".
	 */
	public static class FRAGMENT_CM_PROVIDER {
		
		/**
		 * CONSTANT: Custom Parameter that provides the WSRP portlet state information
		 */
		public static final String WSRP_PORTLET_STATE_CUSTOM_PARAM="wsrp_portlet_context";
		
		/**
		 * CONSTANT: Custom Parameter that provides the WSRP portlet handle information
		 */
		public static final String WSRP_PORTLET_HANDLE_CUSTOM_PARAM="wsrp_portlet_handle";
		
		/**
		 * CONSTANT: Qualified name representing the CM Object datatype
		 */
		public static final QName CM_OBJECT_DATATYPE = new QName( "http://developer.norbevia.com/fragments/extensions/cm/1/", "object", "cmobj" );
		
		/**
		 * CONSTANT: Custom Parameter that provides the WSRP portlet extension state.
		 */
		public static final String WSRP_PORTLET_STATE_EXTENSION_CUSTOM_PARAM="wsrp_portlet_state_extension";
	
	}
	
	
	/**
	 * Each value is one shared base URI followed by '#' and a field name; the two differ only
	 * after the '#'.
	 */
	public static class USER_PREFERENCE {
		/**
		 * URI used to retrieve field on user preferences object 
		 */
		
		public static final String BIDI_ENABLED = "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled";
		public static final String BASE_TEXT_DIRECTION = "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection";
	}
	
}
