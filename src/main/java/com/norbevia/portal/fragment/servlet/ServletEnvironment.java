/*
 * Adapts one servlet request and response to the dashboard's Environment, giving the processor the
 * target path, parameters, headers and cookies, and sending status, content type and ETag back to
 * the client. Identity, locale, skin, signing and validation answers are fixed values or no-ops
 * rather than data from the request. Content comes in three ways: JSP targets are included into a
 * LocalResponse buffer, remote targets are fetched over HTTP with forwarded headers and cookies,
 * and proxyResource streams a remote resource straight to the client.
 */
package com.norbevia.portal.fragment.servlet;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.FragmentWrapper;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletEnvironment extends Environment {

	/**
	 * Caching headers copied from a proxied 200 response to the client.
	 */
	private static final String[] HEADER_FIELDS = new String[] { "ETag", "Last-Modified" };

	private HttpServletRequest request;
	private HttpServletResponse response;
	private ServletContext servletContext;
	private ServiceLogger logger;

	ServletEnvironment(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
			IContext context, ServiceLogger logger) {
		super(context, logger);
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
		// A null logger stays null, which is why later error logging checks it first.
		this.logger = (logger != null) ? logger.cloneForClass(ServletEnvironment.class) : null;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#setResponseContentType(java.lang.String)
	 */
	public void setResponseContentType(String contentType) {
		super.setResponseContentType(contentType);
		response.setContentType(contentType);
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getTarget()
	 */
	public String getTarget() {
		// Path info wins, e.g. "/a.jsp" for a servlet mapped at /dash and a request to
		// /dash/a.jsp; otherwise the "pathinfo" parameter is used, and "" when neither exists.
		String pathInfo = request.getPathInfo();
		if (pathInfo == null || "".equals(pathInfo)) {
			pathInfo = request.getParameter("pathinfo");
		}

		return (pathInfo != null) ? pathInfo : "";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getSoapAction()
	 */
	public String getSoapAction() {
		return "";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getRequestMethod()
	 */
	public String getRequestMethod() {
		return request.getMethod();
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getParameterNames()
	 */
	public Enumeration getParameterNames() {
		return request.getParameterNames();
	}

	public String getRealPath(String path) {
		String realPath;
		try {
			// The slash is added so "x.xml" and "/x.xml" both map to WEB-INF/dashboard/x.xml.
			if (!path.startsWith("/")) {
				path = '/' + path;
			}
			// getCanonicalPath resolves "." and ".." segments; an IOException makes the result
			// null.
			realPath = new File(servletContext.getRealPath("WEB-INF/dashboard" + path)).getCanonicalPath();
		} catch (IOException e) {
			if (logger != null && logger.isErrorEnabled()) {
				logger.error("could not create real path using path: " + path, e);
			}
			realPath = null;
		}

		System.out.println(path + " --> " + realPath);
		return realPath;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getWebContent()
	 */
	public String getWebContent() {
		return request.getContextPath();
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getGatewayURI()
	 */
	public String getGatewayURI() {
		return getApplicationGatewayURI();
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#setBrowser()
	 */
	public void setBrowser() {
		String useragent = request.getHeader("User-Agent");
		super.setBrowser(useragent);
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getApplicationGatewayURI()
	 */
	public String getApplicationGatewayURI() {
		// For example, "/portal" plus "/dashboard" gives "/portal/dashboard", the URI that reaches
		// this servlet.
		return request.getContextPath() + request.getServletPath();
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getBusHeader()
	 */
	public String getBusHeader() {
		return "";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getPassportID()
	 */
	public String getPassportID() {
		return "";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getUserID()
	 */
	public String getUserID() {
		// These identity values are constants; no authentication data from the request is
		// consulted.
		return "CORP\\testuser";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getUserName()
	 */
	public String getUserName() {
		return "Test User";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getPassportCookie()
	 */
	public String getPassportCookie() {
		return "";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getUserSessionIdCookie()
	 */
	public String getUserSessionIdCookie() {
		return "";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getRequestEtag()
	 */
	public String getRequestEtag() {
		String etag;
		// Servlet header lookup ignores case, so an "ETag" header is found too; without it the
		// result is null.
		etag = request.getHeader("etag");

		return etag;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getSkin()
	 */
	public String getSkin() {
		// Skin and both locales are fixed and do not depend on the browser.
		return "fx-skin";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getUserPreference(java.lang.String)
	 */
	public String getUserPreference(String name) {
		String value;
		value = null;
		return value;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getProductLocale()
	 */
	public String getProductLocale() {
		return "en";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getContentLocale()
	 */
	public String getContentLocale() {
		return "en";
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#setResponseEtag(java.lang.String)
	 */
	public void setResponseEtag(String etag) {
		super.setResponseEtag(etag);

		// The ETag goes both into the base class state and onto the servlet response.
		response.setHeader("Etag", etag);
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#verify(java.lang.String, boolean)
	 */
	public void verify(String target, boolean ignoreUnknownParams) throws DashboardException {
		// Not supported
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#verify(java.lang.String, com.norbevia.portal.utils.Parameters, boolean)
	 */
	public void verify(String target, Parameters parameters, boolean ignoreUnknownParams) throws DashboardException {
		// Not supported
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#createValidationDocument(java.lang.String, com.norbevia.portal.utils.Parameters)
	 */
	public Validator createValidationDocument(String target, Parameters parameters) throws DashboardException {
		// No validator is built, so callers receive null.
		return null;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#sign(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String sign(String target, String name, String value) throws DashboardException {
		// Not supported
		return value;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#sign(java.lang.String, com.norbevia.portal.utils.Parameters)
	 */
	public void sign(String target, Parameters inParams) throws DashboardException {
		// Not supported
	}
	

	/**
	 * @see com.norbevia.portal.fragment.Environment#unsign(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String unsign(String target, String name, String value) throws DashboardException {
		// Not supported
		return value;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#setResponseStatus(int)
	 */
	public void setResponseStatus(int status) {
		super.setResponseStatus(status);
		// The status is recorded in the base class and set on the servlet response.
		response.setStatus(status);
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#secureLogError(java.lang.String)
	 */
	public String secureLogError(String error) {
		// Not supported
		return null;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getControllerAgent()
	 */
	public String getControllerAgent() {
		// Not supported
		return null;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#addSetCookie(java.lang.String, java.lang.String)
	 */
	public void addSetCookie(String name, String value) {
		// Set cookies are not supported
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getSetCookieList()
	 */
	public Map<String, String> getSetCookieList() {
		// Set cookies are not supported
		return null;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getSessionParameter(java.lang.String)
	 */
	public String getSessionParameter(String name) {
		// Not supported
		return null;
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#proxyResource(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public void proxyResource(String target) {
		// Declared outside the try so the finally block can close whichever of the two was opened.
		InputStream input = null;
		OutputStream out = null;
		try {
			URL url = new URL(target);
			URLConnection uc = url.openConnection();

			Enumeration headers = request.getHeaderNames();
			while (headers.hasMoreElements()) {
				// Names are lowercased before matching; the lookup still works since header lookup
				// ignores case. Accept*, If-*, Cache-Control and User-Agent are forwarded, so an
				// If-None-Match lets the remote side answer 304.
				String name = ((String) headers.nextElement()).toLowerCase();
				if (name.startsWith("accept") || name.startsWith("if-") || name.equals("cache-control") ||
					name.equals("user-agent")) {
					uc.setRequestProperty(name, request.getHeader(name));
				}
			}

			uc.connect();

			// Only HTTP connections report a status; for other URL schemes the response status is
			// left unchanged.
			if (uc instanceof HttpURLConnection) {
				HttpURLConnection httpUC = (HttpURLConnection) uc;
				int status = httpUC.getResponseCode();
				// Any remote status is passed through, e.g. 304, but content type, ETag and
				// Last-Modified are copied only on 200.
				response.setStatus(status);
				if (status == HttpServletResponse.SC_OK) {
					response.setContentType(httpUC.getContentType());
					for (int i = 0; i < HEADER_FIELDS.length; i++) {
						String value = httpUC.getHeaderField(HEADER_FIELDS[i]);
						if (value != null) {
							response.setHeader(HEADER_FIELDS[i], value);
						}
					}
				}
			}

			// For HTTP statuses of 400 and above, HttpURLConnection throws here, so the catch
			// below replaces e.g. a copied 500 with 404.
			input = uc.getInputStream();
			out = response.getOutputStream();

			byte[] buf = new byte[4 * 1024]; // 4K buffer
			int bytesRead;
			// Copies in 4K chunks until read returns -1 at end of stream.
			while ((bytesRead = input.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
		}

		catch (MalformedURLException e) {
			// Both a malformed URL and any I/O failure become 404; once the body has started
			// flowing and the response is committed, the status can no longer change.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} finally {
			// Each close has its own try, so a failure closing the input still lets the output be
			// closed.
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				// Unable to close Input
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// Unable to close output
			}

		}
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getLocalTargetStream(java.lang.String,
	 *      com.norbevia.portal.utils.Parameters)
	 */
	protected InputStream getLocalTargetStream(String target, Parameters parameters) throws DashboardException {

		// JSP targets are dispatched through the servlet container
		if (target.endsWith(".jsp")) {
			// JSP output is captured through the container, not read from disk.
			return dispatchJSP(target);
		} else {
			return super.getLocalTargetStream(target, parameters);
		}
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#getRemoteTargetStream(java.net.URL,
	 *      com.norbevia.portal.utils.Parameters)
	 */
	protected InputStream getRemoteTargetStream(URL targetURL, Parameters parameters) throws DashboardException {

		try {
			// targetURL must be http or https; any other scheme fails this cast with a
			// ClassCastException that is not converted below.
			HttpURLConnection uc = (HttpURLConnection) targetURL.openConnection();

			Enumeration headers = request.getHeaderNames();
			while (headers.hasMoreElements()) {
				String name = (String) headers.nextElement();
				String lowername = name.toLowerCase();

				// Only Accept-* headers, such as Accept-Language, and User-Agent are forwarded;
				// plain Accept does not match "accept-" and is set to the XML types instead.
				if (lowername.startsWith("accept-") || lowername.equals("user-agent")) {
					uc.setRequestProperty(name, request.getHeader(name));
				}
			}

			// Ask for XML content
			uc.setRequestProperty("Accept", "text/xml,application/xml");

			// Add cookies to the requests
			StringBuffer cookies = new StringBuffer();

			// All incoming cookies are sent as one header, e.g. "a=1; b=2".
			buildCookies(cookies, request.getCookies());

			if (cookies.length() > 0) {
				uc.setRequestProperty("Cookie", cookies.toString());
			}

			// Non-empty parameters turn the request into a form-encoded POST; getOutputStream
			// opens the connection itself, so connect is needed only on the GET branch.
			if (parameters != null && parameters.size() > 0) {
				uc.setDoOutput(true);
				uc.setRequestMethod("POST");
				uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				parameters.writeAsFormUrlEncoded(uc.getOutputStream());
			} else {
				uc.connect();
			}

			// Any status other than 200 ends the fetch with the execution-failed message key.
			if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
				uc.disconnect();
				throw new DashboardException("pf.fragment.server.executionfailed");
			}

			InputStream input = uc.getInputStream();
			String contentType = uc.getContentType();

			// For example, "text/xml; charset=UTF-8" is returned unchanged, while
			// "application/xml" or "text/html" is wrapped.
			if (contentType != null && contentType.startsWith("text/xml")) {
				// content already is in XML format, return it as is.
				return input;

			}

			// return other content wrapped in a dashboard Fragment
			return new FragmentWrapper(input);

		} catch (IOException e) {
			// Connect, POST-body and read failures all surface as the same execution-failed key,
			// with the cause attached.
			throw new DashboardException("pf.fragment.server.executionfailed", e);
		}
	}

	/**
	 * Includes the JSP into a LocalResponse so its output is buffered instead of sent, e.g. target
	 * "/news.jsp" runs /WEB-INF/dashboard/news.jsp; the result is null if the JSP wrote nothing.
	 */
	private InputStream dispatchJSP(String target) throws DashboardException {
		LocalResponse jspResponse = new LocalResponse(response);
		try {
			String realPath = ("/WEB-INF/dashboard" + target);
			System.out.println(target + " --> " + realPath);

			// include lets the JSP see the current request's parameters and attributes.
			servletContext.getRequestDispatcher(realPath).include(request, jspResponse);

		} catch (ServletException e) {
			throw new DashboardException("pf.fragment.server.executionfailed", e);
		} catch (IOException e) {
			throw new DashboardException("pf.fragment.server.executionfailed", e);
		}

		return jspResponse.getResponseInputStream(logger);
	}

	/**
	 * "; " goes only between entries, and only name=value is kept; a null array, meaning no
	 * cookies, leaves the buffer empty.
	 */
	private void buildCookies(StringBuffer cookies, Cookie[] cookieArray) {
		if (cookieArray != null) {
			for (int i = 0; i < cookieArray.length; i++) {

				if (cookies.length() > 0) {
					cookies.append("; ");
				}
				cookies.append(cookieArray[i].getName()).append('=').append(cookieArray[i].getValue());
			}
		}
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#createCookieList(java.util.List)
	 */
	@SuppressWarnings("unchecked")
	public void createCookieList(List cookies) {

		// Each cookie is re-created with name and value only, so path, domain and age are not
		// carried over; with no cookies the list is left as it was.
		Cookie[] cookiesArray = request.getCookies();
		if (cookiesArray != null) {
			for (int i = 0; i < cookiesArray.length; i++) {
				Cookie c = cookiesArray[i];
				Cookie cookie = new Cookie(c.getName(), c.getValue());
				cookies.add(cookie);
			}
		}
	}

	/**
	 * @see com.norbevia.portal.fragment.Environment#createParameters()
	 */
	public Parameters createParameters() {
		Parameters params = super.createParameters();

		// Pass the browser's user agent on as frag-agent unless already set
		String userAgent = request.getHeader("User-Agent");
		// The browser's User-Agent fills frag-agent only if the base parameters lack it and the
		// header exists.
		if (params.getValue("frag-agent") == null && userAgent != null) {
			params.setValue("frag-agent", userAgent);
		}
		return params;
	}
	
}
