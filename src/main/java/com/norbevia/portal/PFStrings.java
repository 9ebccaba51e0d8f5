/*
 * Holds the string IDs used as keys into the PF UI/LI strings file, one public String constant per
 * message. The constants are grouped by the dotted path in each value: the fragment producer,
 * server, bridge, loc, cmprovider and validation groups come first, then common, pipeline and
 * skin. Every constant is a compile-time constant, so code that references one gets the literal
 * copied in when it is compiled and must be recompiled when a value changes.
 */
package com.norbevia.portal;

/**
 * Define string IDs used in the PF UI/LI strings file
 */
public final class PFStrings
{
    //
    // When constructing IDs, use the following format if possible:
    //
    // "pf." + Component + "." + Function + "." + Description;
    //
    // All IDs should be lower case alphanumeric.
    //

    public static final String ID_PF_FRAGMENT_PRODUCER_EXECUTIONFAILED
        = "pf.fragment.producer.executionfailed";
    /**
     * Each constant's name is ID_ followed by its value upper-cased with every dot turned into an
     * underscore; for example pf.fragment.server.executionfailed becomes
     * ID_PF_FRAGMENT_SERVER_EXECUTIONFAILED.
     */
    public static final String ID_PF_FRAGMENT_SERVER_EXECUTIONFAILED
        = "pf.fragment.server.executionfailed";
    public static final String ID_PF_FRAGMENT_SERVER_INVALIDCONFIGURATION
        = "pf.fragment.server.invalidconfiguration";
    public static final String ID_PF_FRAGMENT_SERVER_INVALIDDOCUMENT
        = "pf.fragment.server.invaliddocument";
    public static final String ID_PF_FRAGMENT_SERVER_REWRITEFAILED
        = "pf.fragment.server.rewritefailed";
    public static final String ID_PF_FRAGMENT_SERVER_UNSUPPORTEDDOCUMENT
        = "pf.fragment.server.unsupporteddocument";
    public static final String ID_PF_FRAGMENT_SERVER_EXPECTINGXMLDOCUMENT
        = "pf.fragment.server.expectingxmldocument";
    public static final String ID_PF_FRAGMENT_SERVER_NOTARGETDOCUMENT
        = "pf.fragment.server.notargetdocument";
    /**
     * This key is the next constant's value with .details appended.
     */
    public static final String ID_PF_FRAGMENT_SERVER_INVALIDXMLDOCUMENT_DETAILS
        = "pf.fragment.server.invalidxmldocument.details";
    public static final String ID_PF_FRAGMENT_SERVER_INVALIDXMLDOCUMENT
        = "pf.fragment.server.invalidxmldocument";
    public static final String ID_PF_FRAGMENT_SERVER_RECEIVEDFAULT
        = "pf.fragment.server.receivedfault";
    public static final String ID_PF_FRAGMENT_SERVER_CIRCULARREFERENCE
        = "pf.fragment.server.circularreference";
    public static final String ID_PF_FRAGMENT_SERVER_MAXDEPTHREACHED
        = "pf.fragment.server.maxdepthreached";
    public static final String ID_PF_FRAGMENT_SERVER_INVALIDCREDENTIALS
        = "pf.fragment.server.invalidcredentials";
    /**
     * This value itself contains an underscore, so the mapping cannot be reversed here by turning
     * every underscore in the name back into a dot: that would give
     * notsufficientcapabilities.portlet rather than the stored key.
     */
    public static final String ID_PF_FRAGMENT_SERVER_NOTSUFFICIENTCAPABILITIES_PORTLET
        = "pf.fragment.server.notsufficientcapabilities_portlet";
    public static final String ID_PF_FRAGMENT_SERVER_NOTSUFFICIENTCAPABILITIES_PAGE
        = "pf.fragment.server.notsufficientcapabilities_page";
    public static final String ID_PF_FRAGMENT_SERVER_SESSIONCAPABILITYVIOLATION
        = "pf.fragment.server.sessioncapabilityviolation";

    /**
     * After the general execution failure, the bridge keys add a further segment (wsrp, io or xml)
     * before their final word.
     */
    public static final String ID_PF_FRAGMENT_BRIDGE_EXECUTIONFAILED
        = "pf.fragment.bridge.executionfailed";
    public static final String ID_PF_FRAGMENT_BRIDGE_WSRP_OPERATIONFAILED
        = "pf.fragment.bridge.wsrp.operationfailed";
    public static final String ID_PF_FRAGMENT_BRIDGE_IO_ERROR
        = "pf.fragment.bridge.io.error";
    public static final String ID_PF_FRAGMENT_BRIDGE_XML_ERROR
        = "pf.fragment.bridge.xml.error";
    /**
     * The loc keys put one or two segments under pf.fragment.loc, while the cmprovider keys that
     * follow nest page or fragment before the condition.
     */
    public static final String ID_PF_FRAGMENT_LOC_MESSAGE_INVALID =
        "pf.fragment.loc.message.invalid";

    public static final String ID_PF_FRAGMENT_LOC_XMLFAILED =
        "pf.fragment.loc.xmlfailed";

    public static final String ID_PF_FRAGMENT_CMPROVIDER_PAGE_EMPTY =
        "pf.fragment.cmprovider.page.empty";
    /**
     * The page and fragment insufficient-permissions keys share their last two segments and differ
     * only in the page or fragment segment.
     */
    public static final String ID_PF_FRAGMENT_CMPROVIDER_PAGE_INSUFFICIENT_PERMISSIONS =
        "pf.fragment.cmprovider.page.insufficient.permissions";
    public static final String ID_PF_FRAGMENT_CMPROVIDER_FRAGMENT_INSUFFICIENT_PERMISSIONS =
        "pf.fragment.cmprovider.fragment.insufficient.permissions";
    public static final String ID_PF_FRAGMENT_CMPROVIDER_FRAGMENT_DISABLED =
        "pf.fragment.cmprovider.fragment.disabled";

    /**
     * The validation keys are grouped by step: init, compile, verify, sign, file read, meta
     * retrieval and unsign. The init, compile, verify and sign steps each also have a generalerror
     * key beside their specific ones.
     */
    public static final String ID_PF_FRAGMENT_VALIDATION_INITFAILED
        = "pf.fragment.validation.initfailed";
    public static final String ID_PF_FRAGMENT_VALIDATION_INITGENERALERROR
            = "pf.fragment.validation.initgeneralerror";

    public static final String ID_PF_FRAGMENT_VALIDATION_COMPILEFAILED
        = "pf.fragment.validation.compilefailed";
    public static final String ID_PF_FRAGMENT_VALIDATION_COMPILEGENERALERROR
        = "pf.fragment.validation.compilegeneralerror";
    public static final String ID_PF_FRAGMENT_VALIDATION_COMPILECONVERSIONFAILED
        = "pf.fragment.validation.compileconversionfailed";

    public static final String ID_PF_FRAGMENT_VALIDATION_VERIFYFAILED
        = "pf.fragment.validation.verifyfailed";
    public static final String ID_PF_FRAGMENT_VALIDATION_VERIFYERROR
        = "pf.fragment.validation.verifyerror";
    public static final String ID_PF_FRAGMENT_VALIDATION_VERIFYGENERALERROR
        = "pf.fragment.validation.verifygeneralerror";

    public static final String ID_PF_FRAGMENT_VALIDATION_SIGNERROR
        = "pf.fragment.validation.signerror";
    public static final String ID_PF_FRAGMENT_VALIDATION_SIGNGENERALERROR
        = "pf.fragment.validation.signgeneralerror";
    public static final String ID_PF_FRAGMENT_VALIDATION_FILEREADERROR
        = "pf.fragment.validation.filereaderror";
    public static final String ID_PF_FRAGMENT_VALIDATION_METARETRIEVALERROR
        = "pf.fragment.validation.metaretrievalerror";
    public static final String ID_PF_FRAGMENT_VALIDATION_UNSIGNERROR
        = "pf.fragment.validation.unsignerror";

    /**
     * The keys under pf.common sit outside pf.fragment and cover XSLT lookup and loading, SOAP
     * fault parsing and secure log messages.
     */
    public static final String ID_PF_COMMON_XSLT_NOTFOUND
        = "pf.common.xslt.notfound";
    public static final String ID_PF_COMMON_XSLT_LOADERROR
        = "pf.common.xslt.loaderror";
    public static final String ID_PF_COMMON_SOAPFAULT_PARSE_ERROR
        = "pf.common.soapfault.parse.error";
    public static final String ID_PF_COMMON_SECURELOG_ERRORMSG
            = "pf.common.securelog.errormsg";
    /**
     * This key is the key above with .noid appended.
     */
    public static final String ID_PF_COMMON_SECURELOG_ERRORMSG_NOID
            = "pf.common.securelog.errormsg.noid";

    /**
     * The pipeline keys all start with pf.pipeline.process and end in init.failed, error, io.error
     * or xml.error.
     */
    public static final String ID_PF_PIPELINE_PROCESS_INIT_FAILED
        = "pf.pipeline.process.init.failed";
    public static final String ID_PF_PIPELINE_PROCESS_ERROR
        = "pf.pipeline.process.error";
    public static final String ID_PF_PIPELINE_PROCESS_IO_ERROR
        = "pf.pipeline.process.io.error";
    public static final String ID_PF_PIPELINE_PROCESS_XML_ERROR
        = "pf.pipeline.process.xml.error";

    /**
     * The upgrade keys nest further segments such as spec, baseskin and invalid under
     * pf.skin.upgrade, while read.error sits directly under pf.skin.
     */
    public static final String ID_PF_SKIN_UPGRADE_ERROR
        = "pf.skin.upgrade.error";
    public static final String ID_PF_SKIN_READ_ERROR
        = "pf.skin.read.error";
    public static final String ID_PF_SKIN_UPGRADE_SPEC_READ_ERROR
        = "pf.skin.upgrade.spec.read.error";
    public static final String ID_PF_SKIN_UPGRADE_BASESKIN_READ_ERROR
        = "pf.skin.upgrade.baseskin.read.error";
    public static final String ID_PF_SKIN_UPGRADE_INVALID_SPEC
        = "pf.skin.upgrade.invalid.spec";
 
}
