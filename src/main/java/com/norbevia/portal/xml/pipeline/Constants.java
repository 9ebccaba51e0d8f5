package com.norbevia.portal.xml.pipeline;

/**
 * Parameter names with a fixed meaning inside pipelines. DebugHelper reads PARAM_EXTRA_INFO and
 * also uses PARAM_BUS_HEADER as an XML element name.
 */
public class Constants {

    // ==========================================
    // PARAMS: THESE PARAMS HAVE A SPECIAL MEANING INSIDE PIPELINES
    // ==========================================
    public static final String PARAM_TARGET = "target"; // The url/base of pipeline
    public static final String PARAM_ERROR = "error"; // An Exception from a pipeline
    public static final String PARAM_ERROR_PROCESS_ID = "error.processID"; // The process id for an exception
    public static final String PARAM_ERROR_CONTEXT = "error.context";
    public static final String PARAM_REQUEST_COOKIES = "requestCookies";
    public static final String PARAM_BUS_HEADER = "busHeader";  // Pipeline Bus header
    public static final String PARAM_PASSPORT = "passport";     // Pipeline input Passport
    public static final String PARAM_EXTRA_INFO = "extraInfo";  // Extra target info for debugging.
    
}
