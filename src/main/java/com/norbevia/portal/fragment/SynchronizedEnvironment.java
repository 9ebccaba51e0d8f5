/*
 * Wraps another Environment and forwards each overridden method to it unchanged. Calls touching
 * cookies, validation documents, the browser, signing and verification, parameter copying or
 * creation, capabilities and sub-fragment parameters run inside synchronized(this), so those calls
 * made through one wrapper run one at a time. The remaining calls go straight to the wrapped
 * object without a lock. The lock is the wrapper itself, so code that calls the wrapped
 * Environment directly, or through a second wrapper, is not serialized against this one.
 */
package com.norbevia.portal.fragment;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.validation.ValidationManager;
import com.norbevia.portal.fragment.validation.Validator;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.Parameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SynchronizedEnvironment extends Environment {
	/**
	 * The wrapped Environment that receives every forwarded call; it is set once in the
	 * constructor.
	 */
	private Environment env = null;
	
	/**
	 * The superclass gets a new ContextImpl and a null second argument; the overridden methods
	 * below read from target, not from that superclass state.
	 */
	public SynchronizedEnvironment(Environment target) {
		super(new ContextImpl(), null);
		env = target;
	}

	@Override
	public void createCookieList(List out) {
		// The same monitor guards every synchronized method in this class, so a cookie-list build
		// cannot interleave with, say, addSetCookie on the same wrapper.
		synchronized(this) {
			env.createCookieList(out);
		}
	}

	@Override
	protected Validator createValidationDocument(String target, Parameters extraParams)
			throws DashboardException {
		synchronized(this) {
			return env.createValidationDocument(target, extraParams);
		}
	}

	@Override
	public String getApplicationGatewayURI() {
		// Read-only pass-throughs such as this one take no lock and can run alongside a
		// synchronized call on another thread.
		return env.getApplicationGatewayURI();
	}

	@Override
	public String getBusHeader() {
		return env.getBusHeader();
	}

	@Override
	public String getContentLocale() {
		return env.getContentLocale();
	}

	@Override
	public String getGatewayURI() {
		return env.getGatewayURI();
	}

	@Override
	public String getBrowser() {
		// getBrowser and setBrowser share the lock, so a read never overlaps a set made through
		// this wrapper.
		synchronized(this) {
			return env.getBrowser();
		}
	}

	@Override
	public void setBrowser() {
		synchronized(this) {
			env.setBrowser();
		}
	}

	@Override
	public String getParameter(String name) {
		return env.getParameter(name);
	}

	@Override
	public Enumeration getParameterNames() {
		return env.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		return env.getParameterValues(name);
	}

	@Override
	public String getPassportID() {
		return env.getPassportID();
	}

	@Override
	public String getPassportCookie() {
		return env.getPassportCookie();
	}

	@Override
	public String getUserSessionIdCookie() {
		return env.getUserSessionIdCookie();
	}

	@Override
	public String getProductLocale() {
		return env.getProductLocale();
	}

	@Override
	protected String getRealPath(String path) {
		return env.getRealPath(path);
	}

	@Override
	protected InputStream getRemoteTargetStream(URL url, Parameters params) throws DashboardException {
		return env.getRemoteTargetStream(url, params);
	}

	@Override
	public String getRequestEtag() {
		return env.getRequestEtag();
	}

	@Override
	public String getSkin() {
		return env.getSkin();
	}

	@Override
	public String getUserPreference(String name) {
		return env.getUserPreference(name);
	}

	@Override
	public String getTarget() {
		return env.getTarget();
	}

	@Override
	public String getSoapAction() {
		return env.getSoapAction();
	}

	@Override
	public String getRequestMethod() {
		return env.getRequestMethod();
	}

	@Override
	public String getUserID() {
		return env.getUserID();
	}

	@Override
	public String getUserName() {
		return env.getUserName();
	}

	@Override
	public String getWebContent() {
		return env.getWebContent();
	}


	@Override
	public void proxyResource(String route) throws DashboardException {
		// Proxying takes no lock, so several routes can be proxied at once through the same
		// wrapper.
		env.proxyResource(route);
	}

	@Override
	public String sign(String url, String name, String value) throws DashboardException {
		// Both sign overloads and unsign are serialized, so concurrent signing through this
		// wrapper happens one call at a time.
		synchronized(this) {
			return env.sign(url, name, value);
		}
	}

	@Override
	public void sign(String url, Parameters params) throws DashboardException {
		synchronized(this) {
			env.sign(url, params);
		}
	}

	@Override
	public String unsign(String url, String name, String value) throws DashboardException {
		synchronized(this) {
			return env.unsign(url, name, value);
		}
	}

	@Override
	public void verify(String url, boolean ignoreUnknownParams) throws DashboardException {
		// Both verify overloads share the wrapper's lock with signing, so a verification cannot
		// run while a sign or unsign call is in progress.
		synchronized(this) {
			env.verify(url, ignoreUnknownParams);
		}
	}

	@Override
	public void verify(String url, Parameters params, boolean ignoreUnknownParams) throws DashboardException {
		synchronized(this) {
			env.verify(url, params, ignoreUnknownParams);
		}
	}

	@Override
	protected boolean acceptParameterName(String name) {
		return env.acceptParameterName(name);
	}

	@Override
	public void copyParametersForTarget(String url, Parameters params) throws DashboardException {
		// Copying parameters for a target is locked together with copyParameter, createParameters
		// and discardParameters, so those parameter changes made through this wrapper do not
		// interleave.
		synchronized(this) {
			env.copyParametersForTarget(url, params);
		}
	}

	@Override
	public Parameters createParameters() {
		synchronized(this) {
			return env.createParameters();
		}
	}

	@Override
	public String getDefaultTarget(DashboardContext context) {
		return env.getDefaultTarget(context);
	}

	@Override
	protected InputStream getLocalTargetStream(String target, Parameters extraParams)
			throws DashboardException {
		return env.getLocalTargetStream(target, extraParams);
	}

	@Override
	public ServiceLogger getLogger() {
		return env.getLogger();
	}

	@Override
	public OutputStream getOutputStream() {
		return env.getOutputStream();
	}

	@Override
	public Parameters getParametersForSubFragment(String subFragmentId) {
		// Only the lookup itself is locked; the returned Parameters is used by the caller after
		// the lock is released.
		synchronized(this) {
			return env.getParametersForSubFragment(subFragmentId);
		}
	}

	@Override
	protected String getParsedDefaultTarget(InputStream in) {
		return env.getParsedDefaultTarget(in);
	}

	@Override
	public Object getProperty(String key) {
		return env.getProperty(key);
	}

	@Override
	public URL getResource(int resourceType, String path) throws DashboardException {
		return env.getResource(resourceType, path);
	}

	@Override
	public InputStream getResourceAsStream(int resourceType, String path) {
		return env.getResourceAsStream(resourceType, path);
	}

	@Override
	public String getResponseContentType() {
		return env.getResponseContentType();
	}

	@Override
	public String getResponseEtag() {
		return env.getResponseEtag();
	}

	@Override
	public int getResponseStatus() {
		return env.getResponseStatus();
	}

	@Override
	public String getRoutingInfo(String url) {
		return env.getRoutingInfo(url);
	}

	@Override
	public InputStream getTargetStream(String target, Parameters extraParams)
			throws DashboardException {
		return env.getTargetStream(target, extraParams);
	}

	@Override
	public Validator getValidationDocument(String target, Parameters extraParams)
			throws DashboardException {
		// Getting, creating and setting validation documents share one lock, so a lookup cannot
		// overlap a setValidationDocument for the same wrapper.
		synchronized(this) {
			return env.getValidationDocument(target, extraParams);
		}
	}

	@Override
	public boolean hasCapabilities(String capabilities) {
		synchronized(this) {
			return env.hasCapabilities(capabilities);
		}
	}

	@Override
	protected void copyParameter(String name, Parameters params) {
		synchronized(this) {
			env.copyParameter(name, params);
		}
	}

	@Override
	public void discardParameters(String target) {
		synchronized(this) {
			env.discardParameters(target);
		}
	}

	@Override
	public HashSet getUserCapabilities() {
		synchronized(this) {
			// The returned set is handed back as the wrapped object returns it; later reads or
			// changes by the caller happen outside this lock.
			return env.getUserCapabilities();
		}
	}

	@Override
	public ValidationManager getValidationManager() {
		synchronized(this) {
			return env.getValidationManager();
		}
	}

	@Override
	protected void loadsubFragmentParameters() {
		synchronized(this) {
			// Loading sub-fragment parameters is locked like getParametersForSubFragment, so a
			// load and a lookup through this wrapper never overlap.
			env.loadsubFragmentParameters();
		}
	}

	@Override
	public void setOutputStream(OutputStream out) {
		// Response setters take no lock, so calls on different threads can interleave; the last
		// one to reach the wrapped object wins.
		env.setOutputStream(out);
	}

	@Override
	public void setResponseContentType(String resp) {
		env.setResponseContentType(resp);
	}

	@Override
	public void setResponseEtag(String etag) {
		env.setResponseEtag(etag);
	}

	@Override
	public void setResponseStatus(int status) {
		env.setResponseStatus(status);
	}

	@Override
	public void setValidationDocument(String target, Validator validationDocument) {
		synchronized(this) {
			env.setValidationDocument(target, validationDocument);
		}
	}

	@Override
	public void writeCSS(DashboardContext context, String target) {
		env.writeCSS(context, target);
	}

	@Override
	public void writeMessage(DashboardContext xsltContext, String target) {
		env.writeMessage(xsltContext, target);
	}

	@Override
	public void writeRoutingTable() throws DashboardException {
		env.writeRoutingTable();
	}

	@Override
	public String secureLogError(String msg) {
		return env.secureLogError(msg);
	}

	@Override
	public String getControllerAgent() {
		return env.getControllerAgent();
	}
	
	@Override
	public void addSetCookie(String name, String value) {
		// Adding a cookie and reading the cookie list share the lock, so a read through this
		// wrapper never runs during an add.
		synchronized (this) {
			env.addSetCookie(name, value);
		}
	}
	
	@Override
	public Map<String, String> getSetCookieList() {
		// The lock covers only fetching the map reference; iterating it afterwards is not guarded
		// by this wrapper.
		synchronized (this) {
			return env.getSetCookieList();
		}
	}

	@Override
	public String getSessionParameter(String name) {
		return env.getSessionParameter(name);
	}
}
