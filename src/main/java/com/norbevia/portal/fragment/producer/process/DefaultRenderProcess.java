/*
 * Configures which XSLT stylesheets render a fragment for each portlet mode and view, then applies
 * them and stores the result. initialize reads the render.config stream into Mode objects. Each
 * Mode holds named views of ordered Transform entries with optional validators, plus library and
 * style entries. getTransformation picks the mode and view, letting the fragment's requested new
 * mode and view override the controller parameters. It adds the mode's libraries and styles to the
 * fragment and returns one stylesheet or a chain. handleResult stores HTML, text or XHTML
 * Transitional output as the markup string, otherwise defers to the superclass, and then attaches
 * the view's validator.
 */
package com.norbevia.portal.fragment.producer.process;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.XSLTFactory;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Css;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Library;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.schemas.fragments.MarkupValidator;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.pipeline.io.IPipelineOutput;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jd.xml.xslt.Transformation;
import jd.xml.xslt.TransformationChain;
import jd.xml.xslt.format.OutputFormat;

/**
 * This class looks for markup in the fragment and transforms it.
 */
public class DefaultRenderProcess
    extends XSLTStageProcess {

  private static final String DEFAULT_MODE = "view";

  private static final String MODE_CONTROLLER_PARAM = "frag-mode";

  private static final String VIEW_CONTROLLER_PARAM = "frag-view";

  /**
   * One stylesheet source together with the sources of its logicsheet children; both are passed to
   * XSLTFactory.getStylesheet.
   */
  class Transform {
    public String transform;

    public List logicsheets;

    public Transform(String transform) {
      this.transform = transform;
      logicsheets = new ArrayList();
    }

    public void addLogicsheet(String logicsheet) {
      this.logicsheets.add(logicsheet);
    }

  }

  /**
   * Transforms kept in configuration order and chained when there are several, plus an optional
   * validator set on the markup after rendering.
   */
  class View {
    List transforms;

    MarkupValidator markupValidate;

    public View() {
      this.transforms = new ArrayList();
    }

  }

  class Mode {

    /**
     * Name of the first view that received a transform or validator; getView falls back to it for
     * unknown names.
     */
    String defaultView;

    Map views;

    /**
     * libraries and styles stay null until the first add, so readers must check for null.
     */
    List libraries;

    List styles;

    public Mode() {
      views = new HashMap();
    }

    /**
     * A null view name is stored as the empty string, so a transforms element without a view
     * attribute fills the view keyed by an empty string.
     */
    public void addTransform(String viewName, Transform transform) {
      if (viewName == null) {
        viewName = "";
      }
      if (defaultView == null) {
        defaultView = viewName;
      }

      View view = (View) views.get(viewName);
      if (view == null) {
        view = new View();
        views.put(viewName, view);
      }
      view.transforms.add(transform);
    }

    public void addValidator(String viewName,
                             XMLStreamReader xsr) throws
        XMLStreamException, PipelineException {
      if (viewName == null) {
        viewName = "";
      }
      if (defaultView == null) {
        defaultView = viewName;
      }

      View view = (View) views.get(viewName);
      if (view == null) {
        view = new View();
        views.put(viewName, view);
      }
      // Each validate element replaces any validator previously set on that view.
      view.markupValidate = new MarkupValidator();
      view.markupValidate.read(xsr);
    }

    /**
     * A null or unknown name returns the default view; the result is null only when the mode has
     * no views at all.
     */
    public View getView(String viewName) {
      View result = (View) views.get(viewName);
      if (result == null) {
        result = (View) views.get(defaultView);
      }

      return result;
    }

    public void addLibrary(Library library) {
      if (libraries == null) {
        libraries = new ArrayList();
      }
      libraries.add(library);
    }

    public void addStyle(Css style) {
      if (styles == null) {
        styles = new ArrayList();
      }
      styles.add(style);
    }
  }

  private ServiceLogger logger;

  /**
   * Maps every mode name, including each alias from a comma- or space-separated list, to its Mode;
   * several keys can share one Mode.
   */
  private Map modes;

  /**
   * Mode used when the requested one is missing or unknown: the first configured mode, replaced
   * whenever a mode whose first name is view is read.
   */
  private String defaultMode;

  public DefaultRenderProcess(ServiceLogger logger) {
    super(logger);
    this.logger = logger != null
        ? logger.cloneForClass(DefaultRenderProcess.class)
        : null;
  }

  @Override
  public void initialize(Map inputs) throws
      PipelineException {
    // Rebuilt on each initialize call; with no render.config input the table stays empty, and
    // getTransformation then returns null.
    modes = new HashMap();

    try {
      XMLStreamReader xsr =
          (XMLStreamReader) inputs.get("render.config");
      if (xsr != null) {
        for (int event = xsr.next();
             event != XMLStreamConstants.END_DOCUMENT && xsr.hasNext();
             event = xsr.next()) {

          switch (event) {
            case XMLStreamConstants.START_ELEMENT:

              if ("mode".equals(xsr.getLocalName())) {
                String modeString = xsr.getAttributeValue("", "name");
                if (modeString == null || modeString.length() == 0) {
                  modeString = DEFAULT_MODE;
                }
                Mode mode = (Mode) modes.get(modeString);
                if (mode == null) {
                  mode = new Mode();
                  // Example: the name "edit, help" contains a comma, so it is split on commas into
                  // edit and help after trimming; both keys map to one new Mode, and edit becomes
                  // modeString. "edit help" is split on spaces the same way.
                  String separator =
                      modeString.indexOf(",") == -1
                      ? " "
                      : ",";
                  StringTokenizer tokens =
                      new StringTokenizer(modeString, separator);
                  modeString = null;
                  while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken().trim();
                    if (modeString == null) {
                      modeString = token;
                    }
                    modes.put(token, mode);
                  }
                }
                // Only the first token is compared: "view, edit" becomes the default, but "edit,
                // view" does so only if it is the first mode read; a missing or empty name became
                // view above.
                if (defaultMode == null || modeString.equals(DEFAULT_MODE))
                  defaultMode = modeString;

                // readViews consumes the rest of this mode element, so the outer loop resumes
                // after its end tag.
                readViews(mode, xsr);
              }

              break;
          }
        }
        xsr.close();
      }
    }
    catch (XMLStreamException e) {
      if (logger != null && logger.isErrorEnabled()) {
        logger.error("Could not initialize process '" + getName() + "'", e);
      }
      throw new PipelineException("Could not initialize process '" + getName() +
                                  "'");
    }
  }

  private void readViews(Mode mode,
                         XMLStreamReader xsr) throws
      XMLStreamException, PipelineException {

    // level counts elements other than library, css and transforms, and the mode's own end tag
    // takes it to -1 and returns. Example: <mode><x></x></mode> gives 1, 0, then -1.
    int level = 0;

    for (int event = xsr.next();
         event != XMLStreamConstants.END_DOCUMENT && xsr.hasNext();
         event = xsr.next()) {

      switch (event) {
        case XMLStreamConstants.START_ELEMENT:
          if ("library".equals(xsr.getLocalName())) {
            Library library = new Library();
            library.read(xsr);
            mode.addLibrary(library);
          }
          else if ("css".equals(xsr.getLocalName())) {
            Css style = new Css();
            style.read(xsr);
            mode.addStyle(style);
          }
          else if ("transforms".equals(xsr.getLocalName())) {
            String view = xsr.getAttributeValue("", "view");
            // readTransforms returns only after the matching transforms end tag, which is why
            // level is not raised for it.
            readTransforms(mode, view, xsr);
          }
          else {
            level++;
          }

          break;

        case XMLStreamConstants.END_ELEMENT:
          level--;
          if (level < 0) {
            return;
          }
      }
    }

  }

  private void readTransforms(Mode mode,
                              String view,
                              XMLStreamReader xsr) throws
      XMLStreamException, PipelineException {

    int level = 0;
    // Transform that following logicsheet elements attach to; it is reset at each transform end
    // tag, so logicsheets outside a transform are dropped.
    Transform transform = null;

    for (int event = xsr.next();
         event != XMLStreamConstants.END_DOCUMENT && xsr.hasNext();
         event = xsr.next()) {

      switch (event) {
        case XMLStreamConstants.START_ELEMENT:
          String localName = xsr.getLocalName();

          if ("transform".equals(localName)) {
            String transform_source = xsr.getAttributeValue("", "source");
            transform = new Transform(transform_source);
            // The transform is registered before its logicsheets are read; they are appended to
            // the same object afterwards.
            mode.addTransform(view, transform);
          }
          else if ("logicsheet".equals(localName)) {
            if (transform != null) {
              String logicsheet_source = xsr.getAttributeValue("", "source");
              transform.addLogicsheet(logicsheet_source);
            }
          }
          else if ("validate".equals(localName)) {
            // the validator consumes its own element, so the level stays
            mode.addValidator(view, xsr);
            break;
          }
          level++;

          break;

        case XMLStreamConstants.END_ELEMENT:
          if ("transform".equals(xsr.getLocalName())) {
            transform = null;
          }
          // Trace for <transforms><transform><logicsheet/></transform></transforms>: 1, 2, 1, 0,
          // then -1 at the transforms end tag, which returns.
          level--;
          if (level < 0) {
            return;
          }
      }
    }
  }

  /**
   * Falls back to the default mode for a null or unknown name; returns null when no modes were
   * configured.
   */
  private Mode getMode(String modeName) {
    Mode mode = null;
    if (modeName != null) {
      mode = (Mode) modes.get(modeName);
    }
    if (mode == null) {
      mode = (Mode) modes.get(defaultMode);
    }

    return mode;

  }

  @Override
  protected Transformation getTransformation(StageContext context) throws
      PipelineException, LocalizableException {
    Parameters params = (Parameters) getRequiredParam("controllerParams",
        context);
    // handleResult repeats the same mode and view lookup from these two values to find the
    // validator, so both places must keep choosing by the same rules.
    Fragment fragment = (Fragment) getRequiredParam("fragment", context);

    // get the transformation from the mode
    Mode mode = getMode(params, fragment);

    if (mode != null) {
      // add the libraries listed in the mode
      List modeScripts = mode.libraries;
      if (modeScripts != null) {
        Iterator it = modeScripts.iterator();
        while (it.hasNext()) {
          // The mode's libraries and styles are added even when the view yields no transformation.
          fragment.addLibrary((Library) it.next());
        }
      }

      // add styles listed in the mode
      List modeStyles = mode.styles;
      if (modeStyles != null) {
        Iterator it = modeStyles.iterator();
        while (it.hasNext()) {
          fragment.addCss((Css) it.next());
        }
      }

      View view = getView(params, fragment, mode);

      if (view != null) {
        String messageFile = context.getMessageFile();
        String productLocal = context.getEnv().getProductLocale();
        Environment env = context.getEnv();
        // A single transform is returned directly, and several are wrapped in a
        // TransformationChain in configuration order; a view with only a validator gives null.
        if (view.transforms.size() == 1) {
          String transform = ((Transform) view.transforms.get(0)).transform;
          List logicsheets= ((Transform) view.transforms.get(0)).logicsheets;
          return XSLTFactory.getInstance().getStylesheet(transform, logicsheets, messageFile,
              productLocal, env);
        }
        else if (view.transforms.size() > 1) {
          TransformationChain chain = new TransformationChain();
          for (int i = 0; i < view.transforms.size(); i++) {
            String uri = ((Transform) view.transforms.get(i)).transform;
            List logicsheets= ((Transform) view.transforms.get(i)).logicsheets;
            chain.addTransformation(
                XSLTFactory.getInstance().getStylesheet(uri, logicsheets, messageFile,
                productLocal, env));
          }
          return chain;
        }
      }
    }
    return null;
  }

  @Override
  protected void handleResult(StageContext context,
                              IPipelineOutput output,
                              OutputFormat format) throws
      PipelineException, XMLStreamException {
    Parameters params = (Parameters) getRequiredParam("controllerParams", context);
    Fragment fragment = (Fragment) getRequiredParam("fragment", context);

    // Output with method html or text, or with the XHTML 1.0 Transitional public doctype, is
    // stored as a plain string in the fragment's first markup instead of going to the superclass;
    // a null format always goes to the superclass.
    if (format != null) {
      String method = format.getMethod();
      if ("html".equals(method) || "text".equals(method)) {
        setMarkup(output.toReader(), getMarkup(fragment));
        addViewValidator(params, fragment);
        return;
      }
      else {
        String doctype = format.getDocTypePublic();
        if ("-//W3C//DTD XHTML 1.0 Transitional//EN".equals(doctype)) {
          setMarkup(output.toReader(), getMarkup(fragment));
          addViewValidator(params, fragment);
          return;
        }
      }
    }

    super.handleResult(context, output, format);
    addViewValidator(params, fragment);
  }

  private View getView(Parameters params, Fragment fragment, Mode mode) {
    String viewName = params.getValue(VIEW_CONTROLLER_PARAM);
    // A new view requested by the fragment overrides the frag-view controller parameter.
    if (fragment.getNewView() != null) {
      viewName = fragment.getNewView();
    }
    return mode.getView(viewName);
  }

  private Mode getMode(Parameters params, Fragment fragment) {
    String modeName = params.getValue(MODE_CONTROLLER_PARAM);
    if (fragment.getNewMode() != null) {
      // Only the local part of the fragment's new mode name is used as the key into the mode
      // table.
      modeName = fragment.getNewMode().getLocalPart();
    }

    return getMode(modeName);
  }

  /**
   * Retrieves the Mode and View specified, and its validator if it is set,
   * and adds the validator to the fragments markup
   */
  private void addViewValidator(Parameters params, Fragment fragment) {
    Mode mode = getMode(params, fragment);
    if (mode != null) {
      View view = getView(params, fragment, mode);
      if (view != null) {
        if (view.markupValidate != null) {
          getMarkup(fragment).setValidator(view.markupValidate);
        }
      }
    }
  }

  /**
   * Returns the markup child of the fragment.  If there is not markup defined
   * then 1 will be created and added to the fragment.
   */
  private Markup getMarkup(Fragment fragment) {
    Markup markup;
    if (fragment.getMarkupCount() > 0) {
      markup = fragment.getMarkup(0);
    }
    else {
      markup = new Markup();
      fragment.addMarkup(markup);
    }
    return markup;
  }

  private void setMarkup(Reader reader,
                         Markup markup) throws
      PipelineException {
    // Reads the whole reader in 1024-character chunks until -1, then replaces the markup string;
    // an IOException is logged and rethrown carrying only the pf.fragment.producer.executionfailed
    // text, without the cause.
    char[] buffer = new char[1024];
    StringBuffer sb = new StringBuffer();

    try {
      int read = 0;
      while ( (read = reader.read(buffer)) != -1) {
        sb.append(buffer, 0, read);
      }
      markup.setMarkupString(sb.toString());
    }
    catch (IOException e) {
      if (logger != null && logger.isErrorEnabled()) {
        logger.error("error while reading markup reader", e);
      }
      throw new PipelineException("pf.fragment.producer.executionfailed");
    }
  }

  @Override
  public boolean canShare() {
    // Not shareable, because each instance keeps its own mode table and default mode built by
    // initialize.
    return false;
  }
}
