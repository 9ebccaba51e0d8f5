/*
 * Gathers the string keys for shared context properties as static final constants in an abstract
 * class, which cannot itself be instantiated. Each value is a compile-time constant, so Java
 * inlines it into every class that references it, and changing a value means recompiling those
 * classes. The keys mix two styles, single camelCase words and dotted lowercase paths, so a
 * constant's name does not predict its value's spelling.
 */
package com.norbevia.portal.fragment;

public abstract class ContextProperties {



    /**
     * Keys in this first group are single camelCase words with no dotted prefix.
     */
    public static final String PROP_GATEWAY                      = "gateway";
    public static final String PROP_INTERNAL_DISPATCHER          = "internalDispatcher";
    public static final String PROP_INTERNAL_FRAGMENTSERVICE     = "internalFragmentService";
    public static final String PROP_CONTENT_MANAGER              = "contentManager";
    public static final String PROP_APPLICATION                  = "application";
    public static final String PROP_APPLICATION_PATH             = "application.path";
    public static final String PROP_CSS_SKIN                     = "css.skin";
    /**
     * The xslt. keys share one prefix and differ only in their last segment.
     */
    public static final String PROP_XSLT_CSS                     = "xslt.css";
    public static final String PROP_XSLT_PAGELET                 = "xslt.pagelet";
    public static final String PROP_XSLT_SCRIPT                  = "xslt.script";
    public static final String PROP_XSLT_PAGE                    = "xslt.page";
    public static final String PROP_XSLT_XMLASHTML               = "xslt.xmlashtml";
    public static final String PROP_XSLT_MESSAGEASJS             = "xslt.messageasjs";
    public static final String PROP_XSLT_MESSAGE                 = "xslt.message";
    public static final String PROP_ROUTING_TABLE                = "routingTable";    
    /**
     * The value is spelled differently from the constant name, so code that uses the literal
     * string instead of this constant must match the value exactly.
     */
    public static final String PROP_POGO_ENGINE                  = "popoEngine";
    /**
     * These two values start with a capital letter, unlike the keys around them.
     */
    public static final String PROP_SOAP_CONNECTION_FACTORY      = "SoapConnectionFactory";
    public static final String PROP_FRAGMENT_DOCUMENT_FACTORY    = "FragmentDocumentFactory";
    public static final String PROP_XTS                          = "xts";
    public static final String PROP_RECORD_PIPELINE              = "record.pipeline";
    /**
     * Both record.pipeline keys are separate strings, one extending the other by a dotted segment.
     */
    public static final String PROP_RECORD_PIPELINE_LOCATION     = "record.pipeline.location";
    public static final String PROP_DISPATCHER_PATH              = "dispatcherPath";
    public static final String PROP_CM_PATH                      = "cmPath";
    public static final String PROP_HIDE_DEFAULT_HEADER          = "hideDefaultHeader";
    /**
     * The three SOAP connection factory keys are distinct values and must not be used in place of
     * one another.
     */
    public static final String PROP_CONSUMER_TRUSTED_SOAP_CONNECTION_FACTORY = "consumerTrustedSoapConnectionFactory";
    public static final String PROP_TRUSTED_SOAP_CONNECTION_FACTORY = "trustedSoapConnectionFactory";
    public static final String PROP_HTTP_SOAP_CONNECTION_FACTORY = "httpSoapConnectionFactory";

    // Help Properties
    public static final String PROP_PORTAL_HELP_PATH             = "portal.help.path";
    /**
     * The value keeps an inner capital in supportedLangs, although the rest of it is lowercase and
     * dotted.
     */
    public static final String PROP_PORTAL_HELP_SUPPORTED_LANGS  = "portal.help.supportedLangs";
    public static final String PROP_PORTAL_HELP_DEFAULT_BOOK     = "portal.help.defaultBook";
    
    //controller Properties
    public static final String PROP_CONTROLLER_DEBUG             = "controller.debug";
    public static final String PROP_CONTROLLER_DEBUG_FILE        = "controller.debug.file";
    /**
     * The two IELite keys keep their capitals in the value, unlike the other controller.debug
     * keys.
     */
    public static final String PROP_CONTROLLER_DEBUG_IELITE_FILE = "controller.debug.IELite.file";
    public static final String PROP_CONTROLLER_DEBUG_IELITE_LEVEL = "controller.debug.IELite.level";
    public static final String PROP_CONTROLLER_DEBUG_OBJECTS     = "controller.debug.objects";

    //producer Properties
    public static final String PROP_PRODUCER_DEBUG = "producer.debug";
    /**
     * The stages directory key extends producer.debug by two more segments.
     */
    public static final String PROP_PRODUCER_DEBUG_STAGES_DIR = "producer.debug.stages.dir";

    /**
     * These three keys have no shared prefix.
     */
    public static final String PROP_RESOURCELOADER          = "resourceLoader";
    public static final String PROP_VALIDATIONMANAGER       = "validationManager";
    public static final String PROP_ENABLE_VALIDATION       = "enable.validation";
    
    // ThreadPool properties
    public static final String PROP_THREADPOOL          = "portal.threadpool";
    /**
     * The init-size and cleanup keys extend the portal.threadpool key itself.
     */
    public static final String PROP_THREADPOOL_INITSIZE = "portal.threadpool.initsize";
    public static final String PROP_THREADPOOL_CLEANUP  = "portal.threadpool.cleanup";
    /**
     * The page request keys share the portal.page prefix, not portal.threadpool.
     */
    public static final String PROP_PAGE_REQUEST_CONCURRENT = "portal.page.concurrentrequests";
    public static final String PROP_PAGE_REQUEST_MAXTHREADPERPAGE = "portal.page.maxthreadsperpage";
    public static final String PROP_PAGE_REQUEST_MAXWAITTIME = "portal.page.maxwaittime";
    public static final String PROP_PAGE_REQUEST_QUEUE_MAXWAITTIME = "portal.page.maxqueuewaittime";
    public static final String PROP_PORTAL_REMOTE_DEBUG = "portal.remote.debug";
    public static final String PROP_PORTAL_DISPATCHER_OVERRIDE = "portal.fragment.dispatcher.override";
    public static final String PROP_PORTAL_RESPONSE_PATTERN = "portal.fragment.response.pattern";
    /**
     * Both fragment.token keys lack the portal. prefix used by the keys just above them.
     */
    public static final String PROP_FRAGMENT_TOKEN_CHECK_DISABLED = "fragment.token.check.disabled";
    public static final String PROP_FRAGMENT_TOKEN_CHECKLIST = "fragment.token.checklist";
    /**
     * The last key returns to the camelCase style.
     */
    public static final String PROP_COOKIE_SECURE = "cookieSecure";
}
