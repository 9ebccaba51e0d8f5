package com.norbevia.portal.skin;

import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.service.CssService;
import com.norbevia.portal.utils.Cache;
import com.norbevia.portal.utils.IContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/*
 * SkinCache
 *
 * A cache class that supports storing the parsed skin 
 * specification and skin properties of initialized skins.
 *
 */
public class SkinCache {

	/**
	 * Created eagerly once. The private constructor and the clone override keep it the only
	 * instance.
	 */
	private static SkinCache m_instance = new SkinCache();
	private IContext m_context = null;
	private ServiceLogger m_serviceLogger = null;

	// List of pre-installed skins
	private static List<String> m_preinstalledSkins = null;

	private Cache m_skinSpecCache;
	private Cache m_skinPropertyCache = null;

	static {
		// Names are matched exactly and case-sensitively. Skins listed here never get properties
		// looked up.
		m_preinstalledSkins = Arrays.asList("business", "classic", "contemporary",
				"corporate", "modern", "presentation");
	}

	private SkinCache() {
		m_skinSpecCache = new Cache(0, 0, 1024);
		m_skinPropertyCache = new Cache(0, 0, 1024);
	}

	public static SkinCache getInstance() {
		return m_instance;
	}

	private List<String> disabledSkinProperties;

	/**
	 * Initializes the cache for a given context & service-logger: clears the
	 * cached data and reads the list of disabled skin properties
	 */
	public void init(IContext context, ServiceLogger serviceLogger) {
		m_context = context;
		m_serviceLogger = serviceLogger;

		// Clearing both caches on every init stops entries loaded under an earlier context from
		// being served.
		m_skinSpecCache.clear();
		m_skinPropertyCache.clear();

		// Reset first, so a disabled list from an earlier init does not survive when the new
		// context defines none.
		disabledSkinProperties = null;
		if (context != null) {
			String disabledProps = (String) context
					.getProperty("portal.disabledskinproperty");
			if (disabledProps != null && disabledProps.length() > 0) {
				disabledSkinProperties = new ArrayList<String>();
				// For example, " Foo, bar" gives ["foo", "bar"]. isDisabled lowercases the
				// requested name, so the match ignores case.
				String[] props = disabledProps.split(",");
				for(String prop : props)
				{
					disabledSkinProperties.add(prop.trim().toLowerCase());					
				}
			}
		}
	}

	/**
	 * Disallow cloning
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Convenience method to get a skin property from the singleton instance with a single method call.
	 */
	public static String getSkinPropertyStatic(String skin, String property, String camPassportCookie) {		
		return SkinCache.getInstance().getSkinProperty(skin, property, camPassportCookie);
	}

	public void resetSkinCache(String skinName) {
		// Both the parsed spec and the per-skin values are dropped, so the next lookup fetches the
		// spec from the service again.
		m_skinSpecCache.remove(skinName);
		m_skinPropertyCache.remove(skinName);
	}

	private boolean isDisabled(String property)
	{
		// This runs before the context check, so disabled properties give null even before init.
		return disabledSkinProperties != null && disabledSkinProperties.contains(property.toLowerCase());
	}
	public String getSkinProperty(String skin, String property, String camPassportCookie) {
		if (isDisabled(property))
		{
			return null;
		}
		
		// Precondition check: if property cache not established, then cannot
		if (null == m_context || null == m_skinPropertyCache || isPreinstalledSkin(skin)) {
			// If skin property cache not established, then skins not enabled; also preinstalled skins have no properties
			return null; 
		}

		// make sure the property-cache holds a properties cache for the skin
		if (!m_skinPropertyCache.containsKey(skin)) {
			// This guarantees that the per-skin cache read below exists.
			initSkinPropertyCache(skin);
		}
		
		Cache propertiesCache = (Cache) m_skinPropertyCache.get(skin);
		
		// try to get property out of the properties cache
		if (null != propertiesCache.get(property)) { // the property exists
			// Only non-null values are ever cached. A property that can't be found is looked up
			// again on every call.
			return (String) propertiesCache.get(property);
		}

		// if the value is still null --> get value and
		// save in skinpropertycache for next time
		boolean success = retrieveSkinProperty(skin, property, camPassportCookie);
		if (success) {
			return (String) propertiesCache.get(property);
		}
		return null;
	}

	private void initSkinPropertyCache(String skin) {
		Cache propertiesCache = null;
		// Created only when absent, so values already cached for the skin are not wiped.
		if (!m_skinPropertyCache.containsKey(skin)) {
			m_skinPropertyCache.put(skin, new Cache(0, 0, 1024));
			propertiesCache = (Cache) m_skinPropertyCache.get(skin);
			propertiesCache.clear();
		}
	}

	/**
	 * Looks up the property in the skin specification, retrieving the
	 * specification from the service first if needed
	 */
	private boolean retrieveSkinProperty(String skin, String property, String camPassportCookie){
		// Step 1. if skin-specification not in the spec-cache, then
		// get it from the service and parse it into the spec-cache.
		if (!m_skinSpecCache.containsKey(skin)) {
			// A failed fetch caches nothing, so the next request for this skin calls the service
			// again.
			boolean retrieve = retrieveSkinSpec(skin, camPassportCookie);
			if (!retrieve) {
				return false;
			}
		}

		// Step 2. with skin-spec known to be in cache, now pull
		// properties-value and put in properties-cache ...
		Cache propertiesCache = (Cache) m_skinPropertyCache.get(skin);
		if (null != propertiesCache.get(property)) {
			return true;
		}
		Document skinSpecDoc = (Document) m_skinSpecCache.get(skin);
		// The property name is evaluated as a dom4j XPath against the spec document. The value is
		// the node's string value.
		Node node = skinSpecDoc.selectSingleNode(property);
		if (null != node) {
			String value = node.getStringValue();
			propertiesCache.put(property, value);
			return true;
		}

		return false;
	}

	/**
	 * call the cssService if the spec-id not in the cache
	 * 
	 * @return true is spec retrieved and in cache
	 */
	private boolean retrieveSkinSpec(String skin, String camPassportCookie) {

		// create a BIBus-Envelope from the cam-passport
		BIBusEnvelope envelope = createBIBusHeader(camPassportCookie);
		// Create a Skin-info request for the given Skin-Spec Id.
		CssService.SkinInfoRequest skinInfo = new CssService.SkinInfoRequest(skin, null, envelope, m_context, m_serviceLogger);
		skinInfo.retrieveInfo();
		String skinSpec = null;
		// Only the first returned entry is used. An empty list leaves skinSpec null and the method
		// returns false.
		if (skinInfo.skinInfoList.size() > 0) {
			skinSpec = skinInfo.skinInfoList.get(0).specification;
		}
		try {
			if (null == skinSpec || skinSpec.length() == 0) {
				return false;
			}
			Document skinSpecDoc = DocumentHelper.parseText(skinSpec);
			m_skinSpecCache.put(skin, skinSpecDoc);
			return true;
		} catch (DocumentException e) {
			if (null != m_serviceLogger && m_serviceLogger.isErrorEnabled()) {
				m_serviceLogger.error("Error while creating dom4j document from skin spec",e);
				
			}
			return false;
		}
	}

	private BIBusEnvelope createBIBusHeader(String camPassportCookie) {

		BIBusEnvelope envelope = new BIBusEnvelope();

		// Try to set the CAM Passport cookie into the BIBusEnvelope as a CAM_node.
		if (null == camPassportCookie || camPassportCookie.length() == 0) {
			// Without a passport the envelope is sent with no CAM node.
			return envelope;
		}

		// create a CAM object from the passport cookie.
		CAMCookie cam = CAMCookieFactory.createCAMCookie(camPassportCookie);

		// grab the XML node from the CAM object.
		try {
			Element camElement = cam.asXML();

			// set the CAM xml node into the BIBusEnvelope.
			envelope.setCAM(camElement);
		} catch (DocumentException e) {
			// If the cookie can't be turned into XML, the error is logged and the envelope is
			// still returned without a CAM node.
			if (null != m_serviceLogger && m_serviceLogger.isErrorEnabled()) {
				m_serviceLogger.error("Error while creating CAMCookie from passport cookie", e);
			}
		}
		return envelope;
	}

	/**
	 * Checks to see if the passed-in string matches one of the default
	 * pre-installed skins
	 */
	private boolean isPreinstalledSkin(String skinName) {
		return m_preinstalledSkins.contains(skinName);
	}
}
