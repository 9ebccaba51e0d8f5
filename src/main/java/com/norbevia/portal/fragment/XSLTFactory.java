/*
 * Loads, preprocesses and caches parsed XSLT stylesheets through one shared instance.
 * getStylesheet builds a key from location, locale and logicsheet names; on a miss it opens the
 * base stylesheet with getInputStream, pipes it through each logicsheet that can be opened,
 * localizes the result with a StreamLocalizer, parses it and caches the parsed data together with
 * its ResourceResolver. Every call, hit or miss, returns a new Stylesheet set up from the cached
 * data with that resolver. Load failures are logged and thrown as LocalizableException with a
 * message key and the location.
 */
package com.norbevia.portal.fragment;

import com.norbevia.portal.IResourceContext;
import com.norbevia.portal.IUserContext;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.pipelines.service.ResourceResolver;
import com.norbevia.portal.pipelines.service.StreamLocalizer;
import com.norbevia.portal.utils.Cache;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltResult;
import jd.xml.xslt.XsltSecurityManager;
import jd.xml.xslt.parser.StylesheetData;
import jd.xml.xslt.parser.StylesheetParser;
import jd.xml.xslt.parser.XsltParseException;

import org.xml.sax.SAXException;

public class XSLTFactory {
	
	/**
	 * Pairs parsed stylesheet data with the resolver built for it, so a cache hit reuses the
	 * resolver for includes and imports too.
	 */
	private class CacheEntry {
		private Object stylesheet;
		private Object uriResolver;

		public CacheEntry(Object ss, Object resolver)
		{
			stylesheet = ss;
			uriResolver = resolver;
		}
	}
	
	private static XSLTFactory instance = new XSLTFactory();
		
	/**
	 * Maps getCacheKey strings to CacheEntry objects; an entry is added only after a parse
	 * succeeds.
	 */
	private Cache stylesheets = new Cache(0, 0, 100);
	private ServiceLogger logger = null;
	
	private XSLTFactory()
	{
		logger = new ServiceLoggerImpl(XSLTFactory.class);
	}
	

	public static XSLTFactory getInstance() {
		return instance;
	}
	
	/**
	 * Replaces the shared instance with a fresh one, discarding the stylesheet cache.
	 */
	public static void reinitialize() {
		instance = new XSLTFactory();
	}

	
	public Stylesheet getStylesheet(String location, List logicsheetNames, 
					String bundle, String locale, Environment env) 
							throws LocalizableException 
	{
		return getStylesheet(location, logicsheetNames, bundle, locale, env, false);
		
	}

	/**
	 * Picks the source: a non-null env without the resource-context flag gives env.getTargetStream
	 * with empty Parameters; the flag gives env.getResourceAsStream with type 0; otherwise the
	 * classloader. A DashboardException becomes a "not found" LocalizableException after logging.
	 * A null return is left to the caller to handle.
	 */
	private InputStream getInputStream(String location, final Environment env, boolean useResourceContext)
			throws LocalizableException, IOException {
		InputStream rc = null;
		if (env != null && !useResourceContext) {
			try {
				rc = env.getTargetStream(location, new Parameters());
			} catch (DashboardException e) {
				if(logger != null && logger.isErrorEnabled()){
					logger.error("Could not find stylesheet: " + location, e); //$NON-NLS-1$
				}
				throw new LocalizableException("pf.common.xslt.notfound", new String[]{location});
			}
		} else if (useResourceContext) {			
			rc = env.getResourceAsStream(0, location);
		} else {
			rc = XSLTFactory.class.getClassLoader().getResourceAsStream(location);
		}
		return rc;
	}

	public Stylesheet getStylesheet(String location, List logicsheetNames,
			String bundle, String locale, Environment env, boolean useResourceContext) throws LocalizableException {
		//first check for cached version
		String key = getCacheKey(location, logicsheetNames, locale);
		// Both the parsed data and its resolver come from the same entry, so they always match.
		CacheEntry cacheEntry = (CacheEntry) stylesheets.get(key);
		StylesheetData ss = (cacheEntry != null)?(StylesheetData)cacheEntry.stylesheet: null;
		ResourceResolver uriResolver = (cacheEntry != null)?(ResourceResolver)cacheEntry.uriResolver: null;

		//if not found in cache, then load it
		if (ss == null) {
			// Holds the stream first opened for the base stylesheet, because logic is replaced by
			// transformed streams below and this original must still be closed in finally.
			InputStream baseStream = null;
			try {
				//load from the environment if one was provided, otherwise from the current classloader
				InputStream logic = null;
				logic = getInputStream(location, env, useResourceContext);
				baseStream = logic;
				if (logic == null) {
					if(logger != null && logger.isErrorEnabled())
						logger.error("Could not find stylesheet: " + location); //$NON-NLS-1$
					throw new LocalizableException("pf.common.xslt.notfound", new String[]{location});
				}

				StylesheetParser parser = new StylesheetParser(XsltSecurityManager.getGlobalInstance());
				// Nested includes are opened through the same three branches as getInputStream,
				// except that the target stream gets null parameters and any exception yields
				// null; getResource always uses the classloader.
				IResourceContext resourceContext = new IResourceContext() {

					public URL getResource(String location) throws MalformedURLException {
						return XSLTFactory.class.getClassLoader().getResource(location);
					}

					public InputStream getResourceAsStream(String location) {
						try {
							if (env == null) {
								return XSLTFactory.class.getClassLoader().getResourceAsStream(location);
							} else if (!useResourceContext) {
								return env.getTargetStream(location, null);
							} else {
								return env.getResourceAsStream(0, location);
							}
						} catch (Exception e) {
							return null;
						}
					}

					public String resolve(String uri) {
						return null;
					}

					public Object getProperty(String name) {
						return null;
					}
				};
				// The anonymous user context reads only the two locales from env, at the time they
				// are asked for, and returns null for everything else.
				IUserContext userContext = new IUserContext() {
					public String getUserName() {return null;}
					public String getProductLocale() {return env.getProductLocale();}
					public String getContentLocale() {return env.getContentLocale();}
					public String getPassport() {return null;}
					public String getSkin() { return null; }
				};
				StreamLocalizer streamLocalizer = new StreamLocalizer(resourceContext, userContext, bundle);
				uriResolver = new ResourceResolver(resourceContext, streamLocalizer);
				parser.setUriResolver(uriResolver);

				// Each logicsheet transforms the current stylesheet and its output becomes the
				// next input. For location "a.xsl" with logicsheets [l1, l2], a.xsl goes through
				// l1, then that result through l2; a logicsheet that cannot be opened is skipped
				// with no error.
				if (logicsheetNames != null && logicsheetNames.size() > 0) {
					//apply each logicsheet to the XSL
					for (int i = 0; i < logicsheetNames.size(); i++)
					{
						//open logicsheet stream
						InputStream logicsheet = getInputStream((String) logicsheetNames.get(i), env, useResourceContext);

						if (logicsheet != null) {
							//parse logicsheet xslt
							StylesheetData parsedLogic = parser.parseStylesheet(new XmlSource((String) logicsheetNames.get(i), logicsheet, true));
							Stylesheet stylesheet = new Stylesheet();
							stylesheet.setup(parsedLogic);

							//prepare source and result for transformation
							XmlSource xmlSource = new XmlSource("", logic, false);
							SharedByteArrayOutputStream out  = new SharedByteArrayOutputStream(4096);
							XsltResult result = new XsltResult("", out, false);
							//finally, transform the stream!
							stylesheet.transform(xmlSource, result);
							out.close();
							logic = out.toStream();
						}
					}
				}

				//load base stylesheet
				XmlSource xmlSource = streamLocalizer.resolveStream(location, logic);

				//now finally, get the parsed base XSL
				ss = parser.parseStylesheet(xmlSource);
				//then store in cache
				stylesheets.put(key, new CacheEntry(ss, uriResolver));
			}
			//catch and log load errors
			catch (IOException e) {
				if(logger != null && logger.isErrorEnabled()){
					logger.error("encountered an IO exception when trying to load stylesheet: " + location, e);
				}
				throw new LocalizableException("pf.common.xslt.loaderror", new String[]{location}, e); //$NON-NLS-1$
			} catch (SAXException e) {
				if(logger != null && logger.isErrorEnabled()){
					logger.error("encountered a SAX exception when trying to load stylesheet: " + location, e);
				}
				throw new LocalizableException("pf.common.xslt.loaderror", new String[]{location}, e); //$NON-NLS-1$
			} catch (XsltParseException e) {
				if(logger != null && logger.isErrorEnabled()){
					logger.error("encountered an xslt parse exception when trying to load stylesheet: " + location, e);
				}

				throw new LocalizableException("pf.common.xslt.loaderror", new String[]{location}, e); //$NON-NLS-1$
			} catch (Exception e) {
				if(logger != null && logger.isErrorEnabled()){
					logger.error("An unkown exception occurred while loading stylesheet: " + location, e);
				}
				throw new LocalizableException("pf.common.xslt.loaderror", new String[]{location}, e); //$NON-NLS-1$
			} finally {
				if (baseStream != null) {
					try {
						baseStream.close();
					} catch (IOException e) {
						// ignore close failure
					}
				}
			}
		}

		// A fresh Stylesheet per call means callers share only the parsed data and the resolver,
		// not a Stylesheet object.
		Stylesheet rc = new Stylesheet();
		rc.setup(ss);

		//resolve includes and imports through the resolver built for this stylesheet
		rc.setUriResolver(uriResolver);
		return rc;
	}

	/**
	 * With no logicsheets and a null locale, the cache key is just the location.
	 */
	public Stylesheet getStylesheet(String location,Environment env) throws LocalizableException {
		return getStylesheet(location, null, null, null, env);
	}
	
	/**
	 * Builds the key from locale, location and logicsheet names. For locale "en", location
	 * "main.xsl" and logicsheets ["x.xsl", "y.xsl"] the key is "en-main.xsl-x.xsl-y.xsl"; a null
	 * or empty list adds nothing. Bundle, env and the resource-context flag are not part of the
	 * key, so the first load for a given key is what later calls get.
	 */
	private String getCacheKey(String location, List logicsheetNames, String locale)
	{
		String key = locale != null ? locale + "-" + location : location; //$NON-NLS-1$
		if (logicsheetNames != null)
		{
			for (int i = 0; i < logicsheetNames.size(); i++)
				key += "-" + logicsheetNames.get(i); //$NON-NLS-1$
		}		
		return key;
	}
}
