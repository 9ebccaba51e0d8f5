/*
 * Holds the shared names used by the fragment producer: XML tag and attribute names for the
 * implementation, input and output documents, pipeline parameter keys, the standard step input and
 * output names, and lists grouping some of these names. The lists are filled in static blocks and
 * exposed only through unmodifiable views, so callers cannot add or remove entries.
 */
package com.norbevia.portal.fragment.producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Constants {

    /**
     * Being a compile-time constant, this value is inlined into every class that reads it, so
     * changing it means recompiling those classes.
     */
    public static final boolean CACHE_ENABLED = true;

    public static final String IMPLEMENTATION_MESSAGE_TAG = "message";

    public static final String INPUT_DOCUMENT_ROOT_TAG = "root";
    public static final String INPUT_DOCUMENT_INPUT_TAG = "input";
    public static final String INPUT_DOCUMENT_INPUT_NAME_ATTR = "name";
    public static final String OUTPUT_DOCUMENT_ROOT_TAG = "response";
    public static final String OUTPUT_DOCUMENT_UPDATE_TAG = "update";

    public static final String PARAM_TRANSIENTS = "transients";
    public static final String PARAM_PARAMS = "params";
    public static final String PARAM_INTERACTIONS = "interactions";
    public static final String PARAM_CUSTOMS = "customs";
    public static final String PARAM_CONTROLLER_PARAMS = "controllerParams";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_PREFERENCES = "preferences";
    public static final String PARAM_FRAGMENT = "fragment";
    public static final String PARAM_TARGET = "target";

    /**
     * In each init, logic and render pair the input and output constants hold the same string, so
     * a step's input and output share one name.
     */
    public static final String IO_INIT_INPUT = "init";
    public static final String IO_INIT_OUTPUT = "init";
    public static final String IO_LOGIC_INPUT = "logic";
    public static final String IO_LOGIC_OUTPUT = "logic";
    public static final String IO_RENDER_INPUT = "render";
    public static final String IO_RENDER_OUTPUT = "render";
    public static final String IO_MARKUP_VALIDATE = "markupValidate";
    public static final String IO_FRAGMENT_XML_OUTPUT = "fragmentXML";
    private static final List IO_NAME_ARRAY = new ArrayList();
    static {
        IO_NAME_ARRAY.add(IO_INIT_INPUT);
        IO_NAME_ARRAY.add(IO_LOGIC_INPUT);
        IO_NAME_ARRAY.add(IO_RENDER_INPUT);
        IO_NAME_ARRAY.add(IO_FRAGMENT_XML_OUTPUT);
    }
    /**
     * Static initializers run in textual order, so the block above has already put its four names
     * into the backing list when this view is created.
     */
    public static final List FRAGMENT_PRE_DEFINED_IO_NAMES = Collections.unmodifiableList(Constants.IO_NAME_ARRAY);

    private static final List UPDATABLE_INPUTS = new ArrayList();
    public static final List FRAGMENT_PASS_THROUGH_INPUTS = Collections.unmodifiableList(Constants.UPDATABLE_INPUTS);

    private static final List READ_ONLY_PARAMS = new ArrayList();
    static {
        READ_ONLY_PARAMS.add(Constants.PARAM_CONTROLLER_PARAMS);
        READ_ONLY_PARAMS.add(Constants.PARAM_INTERACTIONS);
        READ_ONLY_PARAMS.add(Constants.PARAM_PARAMS);
        READ_ONLY_PARAMS.add(PARAM_PREFERENCES);
        READ_ONLY_PARAMS.add("requestCookies");
        READ_ONLY_PARAMS.add(Constants.PARAM_TRANSIENTS);
    }
    /**
     * The literal "requestCookies" has no constant of its own here, so code comparing against this
     * list must use that exact spelling.
     */
    public static final List FRAGMENT_READ_ONLY_PARAMS = Collections.unmodifiableList(Constants.READ_ONLY_PARAMS);

    public static final String CUSTOM_PROPERTY_FRAGMENT_TITLE = "title";
}
