/*
 * Serves dashboard requests: on init it builds one shared processor and one configuration context
 * from the servlet's init parameters, and each GET or POST is then wrapped in a fresh
 * ServletEnvironment that the processor renders into the response. The context carries stylesheet
 * names, application settings, a resource loader, a document factory and the validation manager,
 * and all requests share it. init must finish before requests are served, and destroy terminates
 * the processor.
 */
package com.norbevia.portal.fragment.servlet;

import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoEngineContext;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.DashboardProcessor;
import com.norbevia.portal.fragment.server.document.DocumentFactoryImpl;
import com.norbevia.portal.fragment.validation.ValidationManager;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.IContext;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashboardServlet extends HttpServlet {
	private static final long serialVersionUID = 7817731089203652216L;

	private boolean _isServletAPI22;
	private boolean _error;
	private boolean _warn;
	private boolean _info;
	private boolean _debug;

	private DashboardProcessor dashboard;
	private IContext context;
	private ServiceLogger logger = new ServiceLoggerImpl(DashboardServlet.class);

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
		// misspelled parameter turns the flag off.
		_error = Boolean.valueOf(getInitParameter("log.error")).booleanValue();
		_warn = Boolean.valueOf(getInitParameter("log.warn")).booleanValue();
		_info = Boolean.valueOf(getInitParameter("log.info")).booleanValue();
		_debug = Boolean.valueOf(getInitParameter("log.debug")).booleanValue();

		ServletContext servletContext = getServletContext();
		// Folds major and minor into one number, e.g. 2 and 4 give 2.4, which passes, while 2 and
		// 1 give 2.1, which is rejected below.
		double version = (servletContext.getMajorVersion() + (servletContext.getMinorVersion() / 10.0));
		if (version < 2.2) {
			throw new ServletException("Unsupported Servlet API version: " + version);
		}
		// doGet reads this flag to skip setting the request encoding, which the 2.2 API does not
		// offer.
		if (version == 2.2) {
			_isServletAPI22 = true;
		}

		try {
			// The processor and context are built once here, and every request thread uses them.
			dashboard = new DashboardProcessor(logger);
			context = new ContextImpl();
			context.setProperty("xslt.xmlashtml", getInitParameter("xslt.xmlashtml"));
			context.setProperty("xslt.page", getInitParameter("xslt.page"));
			context.setProperty("xslt.pagelet", getInitParameter("xslt.pagelet"));
			context.setProperty("xslt.script", getInitParameter("xslt.script"));
			context.setProperty("xslt.css", getInitParameter("xslt.css"));
			context.setProperty("xslt.messageasjs", getInitParameter("xslt.messageasjs"));
			context.setProperty("xslt.message", getInitParameter("xslt.message"));
			context.setProperty("application", getInitParameter("application"));
			context.setProperty("application.path", getInitParameter("application.path"));
			context.setProperty("css.skin", getInitParameter("css.skin"));
			// Fragments are loaded from /WEB-INF/fragments for the configured application, through
			// an engine bound to this servlet context.
			ResourceLoader resourceLoader = new ResourceLoaderImpl(new PogoEngine(new PogoEngineContext(servletContext)), "/WEB-INF/fragments", getInitParameter("application"));
			context.setProperty("resourceLoader", resourceLoader);
			context.setProperty("FragmentDocumentFactory", new DocumentFactoryImpl());
			context.setProperty("validationManager", ValidationManager.getInstance());
			// The "pf" bundle is looked up on the classpath; if it is missing, getBundle throws an
			// unchecked MissingResourceException, which the catch below does not wrap.
			ResourceBundle pf = ResourceBundle.getBundle("pf");
			// The manager is a singleton, so only the first servlet to get here initializes it;
			// validation is on only when the bundle has enable.validation set to exactly "true".
			if (!ValidationManager.getInstance().isInitialized())
				ValidationManager.getInstance().initialize(pf.containsKey("enable.validation") && "true".equals(pf.getString("enable.validation")), logger, resourceLoader);

			// The processor is initialized last, after every property it may read has been placed
			// in the context.
			dashboard.init(context);
		} catch (DashboardException e) {
			// Wrapping marks the whole init as failed, so the container will not route requests to
			// this servlet.
			throw new ServletException(e);
		}
	}

	public void destroy() {
		super.destroy();

		// terminate the dashboard processor
		if (dashboard != null) {
			try {
				// A failing terminate is ignored so that shutdown still completes.
				dashboard.terminate();
			} catch (DashboardException e) {
				;
			}
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// POST takes the same path as GET; form and query parameters both come through the
		// request's parameter methods.
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!_isServletAPI22) {
			// This must run before any parameter is read, or the container keeps its default
			// decoding.
			request.setCharacterEncoding("UTF-8");
		}

		// A new environment per request binds this request and response to the shared context.
		Environment env = new ServletEnvironment(request, response, getServletContext(), context, logger);

		env.setOutputStream(response.getOutputStream());
		// The processor writes its result to the stream set just above.
		dashboard.process(env);
	}

}
