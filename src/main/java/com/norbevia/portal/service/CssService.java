/*
 * Serves portal requests for skin data and for stylesheets generated from skins. configure builds
 * a shared context under the write lock, holding SOAP connection factories and every portal.*
 * setting. invokeImpl handles each request under the read lock. It first queries the content store
 * through SkinInfoRequest, which parses the response into SkinInfo records. It then picks one
 * branch from the form values: upgrade a supplied spec, clear the skin cache, zip CSS for all
 * skeletons, return a skeleton map or CSS, or return skin JSON or XML. The output becomes one
 * attachment with its own headers, or a 404 when nothing was produced.
 */
package com.norbevia.portal.service;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.stax.stream.PathIterator;
import com.norbevia.pogo.util.StringUtils;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.SOAPFaultException;
import com.norbevia.portal.skin.SkinCache;
import com.norbevia.portal.skin.tools.Skeleton;
import com.norbevia.portal.skin.tools.SkeletonMap;
import com.norbevia.portal.skin.tools.SkinGenerator;
import com.norbevia.portal.skin.upgrade.SkinUpgradeException;
import com.norbevia.portal.skin.upgrade.UpgradeManager;
import com.norbevia.portal.soap.IXMLHandler;
import com.norbevia.portal.soap.SOAPConnection;
import com.norbevia.portal.soap.SOAPConnectionFactory;
import com.norbevia.portal.soap.SOAPFault;
import com.norbevia.portal.soap.SOAPMessage;
import com.norbevia.portal.soap.impl.BusConnectionImpl;
import com.norbevia.portal.soap.impl.SOAPConnectionFactoryImpl;
import com.norbevia.portal.soap.impl.TrustedSOAPConnectionFactoryImpl;
import com.norbevia.portal.soap.impl.bus.cm.Query;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.JSONObject;
import com.norbevia.portal.utils.ReadWriteLock;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.InternetHeaders;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This service generates the CSS by parsing a skin XML and a CSS
 * template XML file.
 */
public class CssService extends BasicHandler {
	/**
	 * Target version passed to upgradeManager.upgrade, both for a spec sent in the request and for
	 * each spec parsed from a query response.
	 */
	public static final double CURRENT_SKIN_VERSION = 2.1;
	
	/**
	 * Root scanned by generateZipFile; each entry below it counts as an application folder, named
	 * by the text between this prefix and the entry's last slash.
	 */
	private static final String CSS_LOCATION_V2 = "/WEB-INF/css/blueprint/";

	/** Logger */
	private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(CssService.class.getName());

	/** Lock used for managing concurrent access to this service */
	private final ReadWriteLock mutex = new ReadWriteLock();

	/** Pogo service logger */
	private final ServiceLogger serviceLogger;

	/**
	 * Set by compose_impl or setEngine; getResourcePaths lists resources through its context, so
	 * it must be set before any zip or skeleton listing.
	 */
	private PogoEngine engine;

	/**
	 * Created in compose_impl from the engine; writeCSS casts it to InputStreamRetriever to set
	 * and clear the reference skeleton path around each generation.
	 */
	private IInputStreamRetriever retriever;
	
	/**
	 * Replaced on every configure; SkinInfoRequest.sendCMRequest reads the "SoapConnectionFactory"
	 * and "contentManager" entries from it.
	 */
	private IContext context;
	
	/**
	 * Built in compose_impl; it upgrades specs sent with upgradeSkin and, through SkinInfoRequest,
	 * specs returned by the content store.
	 */
	private UpgradeManager upgradeManager;

	/**
	 * Default constructor initializes class' logger.
	 */
	public CssService() {
		// Uses the class-wide logger obtained from the default hierarchy.
		this(category);
	}

	/**
	 * Alternate constructor takes a pre-configured pogo2log cateogory.
	 * Clients use this constructor to alter the service's default
	 * logger.
	 */
	public CssService(Logger logger) {
		super(logger);
		// Request-time errors go to this service logger, not to the logger handed to the
		// superclass.
		this.serviceLogger = new ServiceLoggerImpl(CssService.class);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.pogo.pdk.MessageHandler#compose_impl(com.norbevia.pogo.pdk.PogoEngine)
	 */
	@Override
	public void compose_impl(PogoEngine engine) throws PogoException
	{
		// Order matters: the retriever needs the engine, the upgrade manager needs the retriever,
		// and default upgrades are registered before the superclass composes.
		this.engine = engine;
		this.retriever = new InputStreamRetriever(engine);
		upgradeManager = new UpgradeManager(retriever);
		UpgradeManager.registerDefaultUpgrade(upgradeManager);
		super.compose_impl(engine);
	}


	/**
	 * Configure the handler. 
	 */
	public void configure(final Configuration configuration) {
		try {
			// The write lock is held for the whole rebuild, while invokeImpl holds the read lock
			// for each request, so the two are kept apart by the same lock.
			this.mutex.acquireWriteLock();
			try {
				// The fresh context is assigned before it is filled; if a later step throws, it
				// stays in place holding only the properties set so far.
				context = new ContextImpl();
		        ICCLConfiguration cclConfiguration = CCLConfigurationFactory.getInstance();

		        // Only the path part of the configured URL is kept; getFile returns the path plus
		        // any query string, and a malformed value throws and ends configuration through
		        // the Throwable handler.
		        URL dispatcherPath = new URL(cclConfiguration.getValue("internalDispatcher", true));
		        String dispatcherPathStr = dispatcherPath.getFile();
		        context.setProperty("dispatcherPath", dispatcherPathStr);
		        // Alongside the path, the context stores the bus constant that names the
		        // dispatcher target for connections.
		        context.setProperty("internalDispatcher", BusConnectionImpl.BUS_DISPATCHER);
		        context.setProperty("popoEngine", engine);

		        URL cmPath = new URL(cclConfiguration.getValue("contentManager", true));
		        String cmPathStr = cmPath.getFile();
		        context.setProperty("cmPath", cmPathStr);
		        context.setProperty("contentManager", BusConnectionImpl.BUS_CM);

		        // The factory is built from the context and then stored in it, under the key that
		        // sendCMRequest looks up.
		        SOAPConnectionFactory soapConnectionFactory = new SOAPConnectionFactoryImpl(context);
		        context.setProperty("SoapConnectionFactory", soapConnectionFactory);

		        // Two trusted factories with different second arguments go under separate keys,
		        // for whatever is later handed this context.
		        TrustedSOAPConnectionFactoryImpl trustedSoapConnectionFactory = new TrustedSOAPConnectionFactoryImpl(context, "CPS");
		        context.setProperty("trustedSoapConnectionFactory", trustedSoapConnectionFactory);

		        TrustedSOAPConnectionFactoryImpl consumerTrustedSoapConnectionFactory = new TrustedSOAPConnectionFactoryImpl(context, "CPSConsumer");
		        context.setProperty("consumerTrustedSoapConnectionFactory", consumerTrustedSoapConnectionFactory);

		        //Other portal.* parameters
		        Collection paramNames = cclConfiguration.getParameterNames();
		        Iterator it = paramNames.iterator();
		        while (it.hasNext())
		        {
		            String name = (String) it.next();
		            if (name.startsWith("portal."))
		            {
		                String value = cclConfiguration.getValue(name, true);
		                context.setProperty(name, value);
		            }
		        }

				//Initialise skin cache
		        SkinCache.getInstance().init(context,  serviceLogger);
			}
			catch (final Throwable throwable) {
				// Any failure is logged and the method returns; the finally block still releases
				// the write lock.
				if (this.serviceLogger != null && this.serviceLogger.isErrorEnabled()) {
					this.serviceLogger.error("could not configure the service", throwable);
				}
				return;
			}
			finally { 
				this.mutex.releaseWriteLock();
			}
		}
		catch (final InterruptedException intExc) {
			// Reached only when waiting for the write lock is interrupted, so nothing was changed;
			// the error is just logged.
			if (this.serviceLogger != null && this.serviceLogger.isErrorEnabled()) {
				this.serviceLogger.error("an exception was encountered when attempting acquire write lock" +
						" to configure the dashboard service", intExc);
			}
		}
	}
	
	/**
	 * Reconfigure the handler.
	 */
	public void reconfigure(final Configuration configuration) {
		// do the same thing that initializing does.
		this.configure(configuration);
	}
	
	/**
	 * The main interface for this class.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		try {
			// The read lock covers the whole request, including the content store query and
			// building the response.
			this.mutex.acquireReadLock();
			try {
				final BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty("request.envelope");
				// A missing skin defaults to "corporate"; an empty value is kept and later selects
				// the skin list instead.
				String skin			     = getRequestedValue("skin",       envelope);
				if (skin == null) {
					skin = "corporate";
				}
				String skeleton			 = getRequestedValue("css",        envelope);
				String method			 = getRequestedValue("method",     envelope);
				String json  		     = getRequestedValue("json",       envelope);
				String clearSkinCache    = getRequestedValue("clearSkinCache", envelope);
				String upgradeStyleSpec  = getRequestedValue("upgradeSkin", envelope); // The style spec to be upgraded
				String skeletonBase 	 = getRequestedValue("skeletonBase", envelope);
				String skinapp  		 = getRequestedValue("skinApp",       envelope); // list the skins of this application instead of all
				// Used only to decide whether the zip file name is URL-encoded.
				String userAgent         = envelope.getEnvironmentValue("HTTP_USER_AGENT");

				List<String> additionalHeaders = new ArrayList<String>();
				InputStream result = null;
				
			    String contentType = null;
				// The query runs on every request, before any branch is chosen. An empty name
				// lists all skins in the Styles folder; otherwise it asks for the named skin only.
				// skinInfo is then the first result, or null.
				SkinInfoRequest skinInfoRequest=new SkinInfoRequest(skin, upgradeManager, envelope, context, serviceLogger);
				skinInfoRequest.retrieveInfo();
				SkinInfo skinInfo = null;
				if (skinInfoRequest.skinInfoList.size() > 0)
				{
					skinInfo = skinInfoRequest.skinInfoList.get(0);
				}
				String errorStatusCode = null;
				String errorMessage = null;
				
				// Branch order decides precedence: upgradeSkin wins over clearSkinCache, which
				// wins over download, getSkeletonMap, css and the skin lookup.
				if (upgradeStyleSpec != null) {
					// Upgrade the style spec supplied in the request
					contentType = "application/json;charset=UTF-8";
					// A null return means no upgrade was done, so only isUpgraded=false is sent,
					// without a spec.
					String upgradedUserStyleSpec = upgradeManager.upgrade(upgradeStyleSpec, CssService.CURRENT_SKIN_VERSION);
					JSONObject skinJSON = new JSONObject();
					if(upgradedUserStyleSpec != null){
						skinJSON.addMember("upgradedSpec", upgradedUserStyleSpec);
						skinJSON.addMember("isUpgraded", true);
					}
					else{
						skinJSON.addMember("isUpgraded", false);
					}
					StringBuffer upgradeJson = new StringBuffer();
					skinJSON.write(upgradeJson);
					result = new ByteArrayInputStream(upgradeJson.toString().getBytes("UTF-8"));
				} else if (clearSkinCache != null && clearSkinCache.length() > 0){
					// The form value is passed to the cache reset as is, and the reply is an empty
					// JSON object.
					SkinCache.getInstance().resetSkinCache(clearSkinCache);
					contentType = "application/json;charset=UTF-8";
					result = new ByteArrayInputStream("{}".getBytes());
				}				
				else if ("download".equals(method) && skinInfoRequest.canWriteStyles && skinInfo!=null)
				{
					result = generateZipFile(skinInfo, envelope, mc, skeletonBase);
					if (result != null) {
						contentType="application/zip";
						String zipName;
						// MSIE user agents get the skin name URL-encoded as UTF-8 in the file
						// name; all others get it unchanged.
						if (userAgent != null && userAgent.contains("MSIE")) {
							zipName = EncodingUtils.urlencode(skin, "UTF-8", false);
						} else {
							zipName = skin;
						}
						// The header is added to additionalHeaders, which createSuccessResponse
						// writes ahead of the body.
						additionalHeaders.add("Content-disposition: attachment; filename=\"" + zipName + ".zip\"");
					}
				}
				else if ("getSkeletonMap".equals(method)) {
					contentType="text/javascript;charset=UTF-8";
					// outputCSS false makes writeCSS return the skeleton map instead of CSS; the
					// web root comes from the request environment.
					result = writeCSS(skinInfo, skeleton, false, envelope, mc, getWebContent(envelope));
				} 
				else if (skeleton != null) {
					contentType="text/css;charset=UTF-8";
					result = writeCSS(skinInfo, skeleton, true, envelope, mc, getWebContent(envelope));
				} 
				else if (skin != null) {
					// Any json value other than "false" in any case, including an empty one,
					// selects JSON; e.g. json=FALSE gives XML.
					boolean bJSON = (json != null && !json.equalsIgnoreCase("false")); 
					contentType=(bJSON ? "application/json;charset=UTF-8" : "text/xml;charset=UTF-8");
					
					try
					{
						if (bJSON)
						{
							// A query error code or message becomes a 500 reply with a JSON error
							// body; these status values override the 200 default set below.
							if (skinInfoRequest.errorCode!=null || skinInfoRequest.errorMessage!=null)
							{
								errorStatusCode = "500";
								errorMessage = "Internal Server Error";
								result = getJSONError(skinInfoRequest);
							}
							else if (skin.length() == 0) {
								result = getSkinListJSONStream(skinInfoRequest, skinapp);
							}
							else
							{
								result = getSkinJSONStream(skinInfoRequest);
							}
						}
						else
						{
							// In XML mode a missing skin leaves result null, which ends in a 404.
							result = skinInfo != null ? getSkinXMLStream(skinInfo) : null;
						}
					}
					catch (IOException e)
					{
						// The error is only logged; result stays null and the request gets a 404.
						if (serviceLogger.isErrorEnabled())
						{
							serviceLogger.error("Failed to get resource, path=/skins/" + skin + ".xml", e);
						}
					}
				}
			
				// The status defaults to 200 OK unless the error branch above set one.
				if (result != null) {
					if(errorStatusCode == null)
						errorStatusCode = "200";
					if(errorMessage == null)
						errorMessage = "OK";
					createSuccessResponse(mc, contentType, additionalHeaders, result, errorStatusCode, errorMessage);
				}
				else {
					createNotFoundResponse(mc);
				}
			}
			finally { 
				this.mutex.releaseReadLock();
			}
		}
		catch (final Exception ex) {
			if (this.serviceLogger != null && this.serviceLogger.isErrorEnabled()) {
				this.serviceLogger.error("an exception was encountered when attempting acquire read lock" + 
						" to handle request", ex);
			}
			throw new PogoException(ex.getMessage());
		}
	}
	
	/**
	 * Builds the zip in memory, starting from a 20 KB buffer. With the 23-character prefix, entry
	 * "/WEB-INF/css/blueprint/app1/" has its last slash at index 27, giving app "app1". An entry
	 * "/WEB-INF/css/blueprint/x.xml" has its last slash at 22 and is skipped.
	 */
	private InputStream generateZipFile(SkinInfo skinInfo, BIBusEnvelope envelope, MessageContext mc, String skeletonBase)
	{
		InputStream result = null;
		try
		{
			SharedByteArrayOutputStream out = new SharedByteArrayOutputStream(20*1024);
			ZipOutputStream zos = new ZipOutputStream(out);
			String location = CSS_LOCATION_V2;
			Set<String> appList = getResourcePaths(location);
			if (appList != null)
			{
				for (String appListEntry : appList)
				{
					String appPath = appListEntry;
					int length = location.length();
					if (length < appPath.lastIndexOf("/"))
					{
						String app = appPath.substring(length, appPath.lastIndexOf("/"));
						// A given skeletonBase keeps only the application folder with exactly that
						// name.
						if (skeletonBase != null && !skeletonBase.equals(app))
							continue;
						Set<String> skeletons = getResourcePaths(appPath);
						if (skeletons != null) {
							addCssFilesToZip(skinInfo, appPath, app, skeletons, envelope, mc, zos, 1);
						}
					}
				}
				
			}			
			// Closing the zip stream writes the trailer before the buffer becomes a stream. On an
			// IOException null is returned, and the download branch then answers 404.
			zos.close();
			result = out.toStream();
		}
		catch (IOException e)
		{
			if (serviceLogger.isErrorEnabled())
			{
				serviceLogger.error("Failed to create CSS zip file", e);
			}
		}
		return result;
	}
	
	
	/**
	 * A path with a non-empty listing is treated as a folder and walked with depth plus one; a
	 * path whose listing is null or empty is treated as a skeleton file. An IOException is
	 * rethrown unchecked, so it passes generateZipFile and reaches invokeImpl's handler.
	 */
	private void addCssFilesToZip(SkinInfo skinInfo, String appPath, String app, Set<String> skeletons, BIBusEnvelope envelope, MessageContext mc, ZipOutputStream zos, int locationDepth) {
		
		try {
			for(String skelPath: skeletons){
				Set<String> children = getResourcePaths(skelPath);
				if (children != null && children.size() > 0) {
					addCssFilesToZip(skinInfo, appPath, app, children, envelope, mc, zos, locationDepth+1);
				}	
				else {
					addFileToZip(skinInfo, appPath, app, envelope, mc, zos, skelPath, locationDepth);
				}
			}
		}
		catch (IOException ioe) {
			if (serviceLogger.isErrorEnabled())
			{
				serviceLogger.error("Failed to create temporary CSS files", ioe);
			}
			throw new RuntimeException(ioe);
		}
	}

	private void addFileToZip(SkinInfo skinInfo, String appPath, String app, BIBusEnvelope envelope, MessageContext mc,
			ZipOutputStream zos, String skelPath, int locationDepth) throws IOException {
		
		// The skeleton name is the text between appPath and the last ".xml". For example, with
		// appPath ".../app1/", the file ".../app1/sub/a.xml" gives "sub/a", which is rendered as
		// "app1/sub/a".
		String skeleton = skelPath.substring(appPath.length(), skelPath.lastIndexOf(".xml"));					
		// The web root comes from depth, not from the request: depth 2 gives "../../../..".
		InputStream inputStream = writeCSS(skinInfo, app+"/"+skeleton, true, envelope, mc, calculateWebContent(locationDepth));
		// The zip entry is placed under the skin's resource location, e.g.
		// "<resourceLocation>/app1/sub/a.css".
		ZipEntry entry = new ZipEntry(skinInfo.resourceLocation+"/"+app+"/"+skeleton+".css");
		zos.putNextEntry(entry);
		// Copies the generated CSS into the open entry in fixed-size chunks until read returns -1.
		byte buf[] = new byte[2156];
    
	    int bytesIn = 0;
	    while((bytesIn = inputStream.read(buf)) != -1)
	    {
	    	zos.write(buf, 0, bytesIn);
		}
	    inputStream.close();
		zos.closeEntry();
	}
	
	/**
	 * Reads a shipped skin from /themes/<name>.xml. Returns null at once when the name has a ".."
	 * segment; callers treat null as no shipped file.
	 */
	private InputStream getSkinXMLStreamFromFile(String skin) throws IOException
	{
		if (skin != null && !isWithinBlueprint(skin))
			return null;
		return retriever.getInputStreamFromResource("/themes/" + skin + ".xml");
	}

	private InputStream getSkinXMLStream(SkinInfo skinInfo) throws IOException 
	{
		// A shipped file takes precedence; the stored specification is used only when no file is
		// found and the spec is non-empty.
		InputStream result = getSkinXMLStreamFromFile(skinInfo.resourceLocation);
		if (result == null && skinInfo.specification!=null && skinInfo.specification.length()>0)
		{
			result = new ByteArrayInputStream(skinInfo.specification.getBytes("UTF-8"));
		}
		return result;
	}

	
	/**
	 * Writes an "error" object member holding code and message, each only when set, and returns
	 * the JSON as UTF-8 bytes.
	 */
	protected InputStream getJSONError(SkinInfoRequest skinInfoRequest) throws IOException
	{
		JSONObject skinJSON = new JSONObject();
		skinJSON.addObjectMember("error");
		if (skinInfoRequest.errorCode!=null)
		{
			skinJSON.addMember("code", skinInfoRequest.errorCode);
		}
		if (skinInfoRequest.errorMessage!=null)
		{	
			skinJSON.addMember("message", skinInfoRequest.errorMessage);
		}
		skinJSON.endObject();
		StringBuffer json = new StringBuffer();
		skinJSON.write(json);
		return new ByteArrayInputStream(json.toString().getBytes("UTF-8"));
	}
	
	protected InputStream getSkinJSONStream(SkinInfoRequest skinInfoRequest) throws IOException
	{
		JSONObject skinJSON = new JSONObject();
		SkinInfo skinInfo;
		// With no query result, a placeholder uses the requested name as both name and location,
		// so a shipped file with that name can still be described.
		if (skinInfoRequest.skinInfoList.size()>0)
			skinInfo = skinInfoRequest.skinInfoList.get(0);
		else
		{
			skinInfo = new SkinInfo();
			skinInfo.skinName = skinInfoRequest.skinName;
			skinInfo.resourceLocation = skinInfoRequest.skinName;
		}
		// If no skin XML can be opened, addSkinInfoJson writes nothing, and the reply is an object
		// with no members.
		addSkinInfoJson(skinInfo, skinJSON, true, false);
		StringBuffer json = new StringBuffer();
		skinJSON.write(json);
		return new ByteArrayInputStream(json.toString().getBytes("UTF-8"));
	}
	

	protected InputStream getSkinListJSONStream(SkinInfoRequest skinInfoRequest, String skinApp) throws IOException, XMLStreamException
	{
		JSONObject skinJSON = new JSONObject();
		// The permission flag from the Styles folder is sent once, ahead of the "skins" array.
		skinJSON.addMember("canWriteStyles", skinInfoRequest.canWriteStyles);
		skinJSON.addArrayMember("skins");
		for(SkinInfo skinInfo: skinInfoRequest.skinInfoList)
		{
			// Each skin's XML is opened here to read its application and opened again by
			// addSkinInfoJson; a given skinApp keeps only skins whose application matches.
			String application = getSkinApplication(skinInfo);
			if(skinApp != null && !skinApp.equals(application))
				continue;
			
			addSkinInfoJson(skinInfo, skinJSON, false, true);
		}
		
		skinJSON.endArray();
		StringBuffer json = new StringBuffer();
		skinJSON.write(json);
		return new ByteArrayInputStream(json.toString().getBytes("UTF-8"));
	}
	/**
	 * Writes nothing when no skin XML can be opened, so such a skin is left out of lists.
	 * isNewJSONObject wraps the members in their own object for array entries, and isIncludeSpec
	 * adds the full XML text.
	 */
	public void addSkinInfoJson(SkinInfo skinInfo, JSONObject skinJSON, boolean isIncludeSpec, boolean isNewJSONObject) throws IOException {
		InputStream skinXMLStream = getSkinXMLStream(skinInfo);
		if (skinXMLStream!=null)
		{
			try {
			if (isNewJSONObject) {
				skinJSON.addObject();
			}
			
			// Represented in both list and object
			skinJSON.addMember("skinName", skinInfo.skinName);
			skinJSON.addMember("resourceLocation", skinInfo.resourceLocation);
			
			// Represented only in the single skin object
			if (isIncludeSpec) {
				// The "\A" delimiter matches only at the start of input, so one next() returns the
				// whole stream as a single string.
				String skinXML = new Scanner(skinXMLStream, "UTF-8").useDelimiter("\\A").next();
				skinJSON.addMember("specification", skinXML);
			}
			
			skinJSON.addMember("published", skinInfo.published);
			skinJSON.addMember("isUpgraded", skinInfo.isUpgraded);
			// isShipped is worked out by opening the /themes file separately; it is true whenever
			// that file exists, whichever source supplied the spec.
			InputStream shippedStream = getSkinXMLStreamFromFile(skinInfo.resourceLocation);
			boolean isOutOftheBox = shippedStream!=null;
			if (shippedStream!=null)
				shippedStream.close();
			skinJSON.addMember("isShipped", isOutOftheBox);
			skinJSON.addMember("storeID", skinInfo.storeID);
			
			if (isNewJSONObject) {
				skinJSON.endObject();
			}
			} finally {
				// The skin stream is closed even when writing a member fails.
				skinXMLStream.close();
			}
		}
	}
	
	/**
	 * Set the InputStreamRetriever on this object
	 */
	public void setInputStreamRetriever(IInputStreamRetriever retriever)
	{
		// Replaces the retriever built in compose_impl; writeCSS casts whatever is set here to
		// InputStreamRetriever.
		this.retriever = retriever;
	}
	
	/**
	 * Set the pogo engine on this object
	 */
	public void setEngine(PogoEngine engine)
	{
		// Replaces the engine that compose_impl stored; getResourcePaths uses it for resource
		// listings.
		this.engine = engine;
	}
	
	/**
	 * Builds an XML document listing the skeletons of each application under the given directory.
	 */
	protected Document getSkeletonListAsXML(String dirPath)
	{
		// Produces <skeletons><app name="app1"><skeleton>a</skeleton></app></skeletons>.
		// Application names are cut as in generateZipFile, and only direct children of each
		// application are listed, without descending into folders.
		Document doc = DocumentHelper.createDocument();
		Element rootElem = doc.addElement("skeletons");
			
		Set<String> appList = getResourcePaths(dirPath);
		if (appList != null)
		{
			for (String appPath : appList)
			{
				if (dirPath.length() < appPath.lastIndexOf("/"))
				{
					String app = appPath.substring(dirPath.length(), appPath.lastIndexOf("/"));
					Element appElem = rootElem.addElement("app")
						.addAttribute("name", app);
					Set<String> skeletons = getResourcePaths(appPath);
					if (skeletons != null)
					{
						for (String skeletonEntry : skeletons)
						{
							String skelPath = skeletonEntry;
							String skeleton = skelPath.substring(appPath.length(), skelPath.lastIndexOf(".xml"));
							appElem.addElement("skeleton")
								.addText(skeleton);
						}
					}
				}
			}
		}		

		return doc;
	}
	
	private Set<String> getResourcePaths(String path)
	{
		Set<String> result = null;
		try
		{
			// The engine context's listing can throw NoSuchMethodException; it is logged, and null
			// is returned, which every caller treats as no entries.
			result = engine.getContext().getResourcePaths(path);
		}
		catch(NoSuchMethodException ne)
		{
			if (this.serviceLogger != null && this.serviceLogger.isErrorEnabled()) 
			{
			    this.serviceLogger.error("Error while getting resource path list: "+path, ne);
			}
		} 

		return result;
	}

	/**
	 * Returns null when the form has no value of that name, which is how every optional request
	 * parameter shows as absent.
	 */
	private String getRequestedValue(final String valueName, final BIBusEnvelope envelope) {
		return envelope.getFormValue(valueName);
	}

	/**
	 * Generates the CSS (or the skeleton map) for the given skeleton.
	 * 
	 * @param skinInfo - the skin to apply
	 * @param skeleton - the skeleton name, relative to the blueprint folder
	 * @param outputCSS - true to generate CSS, false to generate the skeleton map
	 * @param webcontent - the value substituted for the $WEB$ macro
	 * @return the generated output, or null if the skeleton could not be found or generating it fails
	 */
	
	protected InputStream writeCSS(SkinInfo skinInfo, String skeleton, boolean outputCSS, BIBusEnvelope envelope, MessageContext mc, String webcontent) {
		  
		// Create a byte array output stream for the results.
		SharedByteArrayOutputStream out = new SharedByteArrayOutputStream(4096);
		try {
		  // Returns null when there is no skin or when the skeleton name has a ".." segment.
		  if (skinInfo == null || skeleton != null && !isWithinBlueprint(skeleton))
			  return null;

		  // The path and location of the CSS Template xml location
		  String skeletonPath = "/blueprint/" + skeleton + ".xml";
		  InputStream cssConnection = retriever.getInputStreamFromResource(skeletonPath);
		  if (cssConnection == null)
			  return null;

		  if (outputCSS) {
			  Map<String, String> macros = new HashMap<String, String>();
			  // $SKIN$ is replaced by the skin's resource location and $WEB$ by the web root
			  // passed in.
			  macros.put("$SKIN$", skinInfo.resourceLocation);
			  macros.put("$WEB$", webcontent);
			  
			  SkinGenerator generator=new SkinGenerator(getSkinXMLStream(skinInfo), macros);
			  StringBuffer result = new StringBuffer();
			  try {
				  ((InputStreamRetriever)retriever).setReferenceResourcePath(skeletonPath);
				  generator.setInputStreamRetriever(retriever);
				  generator.generateOutputFromSkeleton(new Skeleton(cssConnection), result);
				  ((InputStreamRetriever)retriever).setReferenceResourcePath(null);
				  
				  out.write(result.toString().getBytes("UTF-8"));
			  } catch (Exception e) {
				  e.printStackTrace();
				  return null;
			  }

		  } else {
			  // The skeleton map reads the skin XML and the skeleton, with the same reference path
			  // set on the retriever during generation.
			  SkeletonMap skeletonMap = new SkeletonMap();
			  try
			  {
				  ((InputStreamRetriever)retriever).setReferenceResourcePath(skeletonPath);
			      String output=skeletonMap.generateOutput(getSkinXMLStream(skinInfo), new InputStreamReader(cssConnection), retriever);
			      ((InputStreamRetriever)retriever).setReferenceResourcePath(null);
			      
			      out.write(output.getBytes("UTF-8"));
			  }
			  catch (Exception e)
			  {
				  e.printStackTrace();
				  return null;
			  }
		  }
		  // Closing marks the buffer complete before it is turned into an input stream.
		  out.close();
		  return out.toStream();
		}
		catch (final IOException e) {
			if (this.serviceLogger.isErrorEnabled()) {
				this.serviceLogger.error("encountered an IO error when trying to parse the stylesheet", e);
			}
		}
		return out.toStream();
	}
	
	private static boolean isWithinBlueprint(String skeleton)
	{
		// Splits on both slash kinds and rejects a name if any trimmed segment is exactly "..". So
		// "app/../x" and "app/ .. /x" fail, while "app/..x" passes.
		for (String segment : skeleton.split("[/\\\\]"))
		{
			if ("..".equals(segment.trim()))
				return false;
		}
		return true;
	}

	protected String getWebContent(BIBusEnvelope envelope)
	{
	    // Uses the request's WEB_CONTENT_ROOT and falls back to ".." when the environment does not
	    // provide it.
	    String webContent = envelope.getEnvironmentValue("WEB_CONTENT_ROOT");
	    if (webContent==null)
	    {
	    	webContent="..";
	    }
	    return webContent;
	    
	}
	protected String calculateWebContent(int locationDepth)
	{
		// Starts with "../.." and adds one "/.." per level: depth 1 gives "../../..", depth 2
		// gives "../../../..".
		StringBuilder path = new StringBuilder();
		path.append("../..");
		for (int l=0;l<locationDepth;l++)
		{
			path.append("/..");
		}
		
		return path.toString();
	}

	private void createSuccessResponse(MessageContext mc,
										 String ctype,
										 List<String> additionalHeaders,
										 InputStream stream,
										 String statuscode,
										 String statusmessage
										 )
										 throws UnsupportedEncodingException{

		// The part headers are built by hand: "Content-Type: <ctype>\r\n", then each extra header
		// with its own CRLF.
		StringBuffer header = new StringBuffer(32);
		header.append("Content-Type: ").append(ctype).append("\r\n");
		if (additionalHeaders!=null)
		{
		    Iterator<String> it = additionalHeaders.iterator();
		    while (it.hasNext())
		    {
		        String value = it.next();
		        header.append(value).append("\r\n");
		    }
		}

		// The empty line ends the part headers, so the body starts right after it.
		header.append("\r\n");
	
		mc.setProperty("response.status_code", statuscode);
		mc.setProperty("response.status_msg", statusmessage);
	
		InternetHeaders headers = new InternetHeaders();
		// The outer response header is fixed to text/xml; the real content type travels in the
		// attachment's own header block.
		headers.setHeader("Content-Type", "text/xml; charset=utf-8");
		mc.setProperty(".responseheaders", headers);
	
		BIBusEnvelope env = new BIBusEnvelope();
		mc.setProperty("response.envelope", env);
	
		List<InputStream> attachments = new ArrayList<InputStream>();
		   // Header bytes and body are chained into one stream, sent as the only attachment under
		   // a fresh boundary value.
		   attachments.add(new java.io.SequenceInputStream(
					     new java.io.ByteArrayInputStream(header.toString().getBytes("UTF-8")),
					     stream));
		mc.setProperty("response.boundary", StringUtils.getUniqueValue());
		mc.setProperty("response.attachments", attachments.iterator());
	}

	private void createNotFoundResponse(final MessageContext mc) {
		// Sets an empty envelope and status 404, with no status message and no attachments.
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();
		mc.setProperty("response.envelope", responseEnvelope);
		mc.setProperty("response.status_code", "404");
	}
	
	String getSkinApplication(SkinInfo skinInfo) throws IOException, XMLStreamException
	{
		String application = null;
		InputStream skinXMLStream = getSkinXMLStream(skinInfo);
		if (skinXMLStream!=null)
		{
			try {
			// The reader and the stream each have their own finally block, so both are closed when
			// parsing fails.
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(skinXMLStream, "UTF-8");
			try {
			if (StaxUtils.moveToNextElement(xsr))// skin 
			{
				// Reads the "application" attribute, in no namespace, of the first element, the
				// skin root.
				application = xsr.getAttributeValue("", "application");
			}
			} finally {
				xsr.close();
			}
			} finally {
				skinXMLStream.close();
			}
		}
		if (application==null)
		{
			// Skins with no readable XML or no application attribute are grouped as "default".
			application="default"; //$NON-NLS-1$
		}
		
		return application;
		
	}
	
	/**
	 * Builds and sends the content store query, and parses the response itself through handle.
	 * invokeImpl then reads the list, canWriteStyles, errorMessage and errorCode directly.
	 */
	public static class SkinInfoRequest implements IXMLHandler
	{
		private String skinName;
		private BIBusEnvelope requestEnvelope;
		private ServiceLogger serviceLogger;
		private IContext context;
		
		/**
		 * One entry per portalSkin item, in response order.
		 */
		public List<SkinInfo> skinInfoList=new ArrayList<SkinInfo>();
		
		/**
		 * The entry receiving values from the most recent portalSkin item; later cases write into
		 * it.
		 */
		private SkinInfo currentSkin;
		/**
		 * Set to true once a permission entry of the Styles folder reads exactly "write".
		 */
		boolean canWriteStyles;
		String errorMessage;
		String errorCode;
		private UpgradeManager upgradeManager;

		
		public SkinInfoRequest(String skinName, UpgradeManager upgradeManager, BIBusEnvelope requestEnvelope, IContext context, ServiceLogger logger)
		{
			this.skinName=skinName;
			this.requestEnvelope=requestEnvelope;
			this.serviceLogger=logger;
			this.context=context;
			this.upgradeManager = upgradeManager;
		}
		
		public void retrieveInfo()
		{
			try {
				Query query=new Query();
				StringBuilder searchPath=new StringBuilder();
				// The union always brings back the Styles folder itself, so its permissions arrive
				// even when no skin matches.
				searchPath.append("/portal/portalSkinFolder[@name='Styles']"); //$NON-NLS-1$
				searchPath.append("|/portal/portalSkinFolder[@name='Styles']/portalSkin"); //$NON-NLS-1$
				// A plain name such as corporate gives [@name='corporate']; an empty name adds no
				// filter, so all skins are listed.
				if (skinName!=null && skinName.length()>0)
				{
					// A name holding an apostrophe is written as concat('it', "'", 's'), so it stays one literal.
					searchPath.append("[@name="); //$NON-NLS-1$
					searchPath.append(skinName.indexOf('\'') == -1 ? "'" + skinName + "'" : "concat('" + skinName.replace("'", "', \"'\", '") + "')"); //$NON-NLS-1$
					searchPath.append("]"); //$NON-NLS-1$
				}
				query.setSearchPath(searchPath.toString());
				query.addProperty("storeID"); //$NON-NLS-1$
				query.addProperty("permissions"); //$NON-NLS-1$
				query.addProperty("specification"); //$NON-NLS-1$
				query.addProperty("published"); //$NON-NLS-1$
				query.addProperty("resourceLocation"); //$NON-NLS-1$
				query.addProperty("defaultName"); //$NON-NLS-1$
				
				Element header = requestEnvelope.getBIBusHeader();
				// The request's bus header is forwarded as XML, or null when the request has none.
				query.setBusHeader(header != null ? header.asXML() : null);
				
				query.setResponseBodyHandler(this);
				
				sendCMRequest(query);
			} catch (Exception e)
			{
				e.printStackTrace();
				// Any failure is kept as the localized message, or the exception text when that is
				// null, which makes JSON requests answer 500.
				errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}

		/**
		 * A helper method for sending all CM requests
		 *
		 */
		private void sendCMRequest(SOAPMessage message)
			throws DashboardException, SOAPFaultException {
			try {
		        // The factory and target are read from the context that configure filled.
		        SOAPConnectionFactory soapFactory = (SOAPConnectionFactory)context.getProperty("SoapConnectionFactory");

		        SOAPConnection connection = soapFactory.createConnection(serviceLogger);
			    connection.execute(message,(String)context.getProperty("contentManager"));
			} catch (MalformedURLException mue) {
				if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
					serviceLogger.error("malformed url", mue);
				}
				errorMessage=mue.getLocalizedMessage();
			}
			catch (SOAPFault se) {
				if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
					serviceLogger.error("got a fault response", se);
				}
				String detail = se.getDetail();
				// A fault whose detail contains that literal also sets errorCode
				// "CAM_PASSPORT_ERROR"; the fault string becomes the message either way.
				if (detail!=null && detail.indexOf("CM-REQ-4159")!=-1)
				{
					errorCode = "CAM_PASSPORT_ERROR";
				}
				errorMessage=se.getFaultString();
			}
			catch (IOException ioe) {
				if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
					serviceLogger.error("got an input/output error", ioe);
				}
				errorMessage=ioe.getLocalizedMessage();
			}
			catch (XMLStreamException xse) {
				Location loc = xse.getLocation();
				if (loc != null) {
					if (serviceLogger != null && serviceLogger.isErrorEnabled()) {
						StringBuffer sb = new StringBuffer("got an xml stream error");
						sb.append(" (Line=").append(loc.getLineNumber());
						sb.append(", Column=").append(loc.getColumnNumber());
						sb.append(", Offset=").append(loc.getCharacterOffset());
						sb.append(")");
						serviceLogger.error(sb.toString(), xse);
					}
					
					String[] args = { Integer.toString(loc.getLineNumber()),
									  Integer.toString(loc.getColumnNumber()),
									  Integer.toString(loc.getCharacterOffset())
					};
					// When the error has a location, it is thrown as a DashboardException carrying
					// line, column and offset as message arguments.
					throw new DashboardException("pf.fragment.server.invalidxmldocument.details", args, xse);
				}
				// Without a location, only the message is recorded.
				errorMessage=xse.getLocalizedMessage();
			}
		}
		/**
		 * moveToNextPath returns the index of the matched path, so handle's case numbers depend on
		 * this exact order.
		 */
		private static String[] PARSING_SPEC = {
			"/queryResponse/queryResult/item",
			"/queryResponse/queryResult/item/permissions/value/item",
			"/queryResponse/queryResult/item/specification/value",
			"/queryResponse/queryResult/item/published/value",
			"/queryResponse/queryResult/item/resourceLocation/value",
			"/queryResponse/queryResult/item/defaultName/value",
			"/queryResponse/queryResult/item/storeID/value"
		};
		
	    /*
	     * Handle being called to parse the XML stream
	     */
		@Override
		public void handle(XMLStreamReader reader) throws XMLStreamException
		{
			// Each item's type is read at case 0, and later cases act only when it matches. Skin
			// values go into the SkinInfo created for that item, and folder permissions set
			// canWriteStyles.
			PathIterator pathIt = new PathIterator(reader, PARSING_SPEC);
			
			String type = null;
			int path;
        	while ((path = pathIt.moveToNextPath()) != -1) 
			{
        		switch (path) {
				case 0: // /queryResponse/queryResult/item
		        	// The type is read from xsi:type and replaced at every item, so values from an
		        	// item of another type do not fill the previous skin.
		        	type=pathIt.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance","type");
		        	if (type!=null && type.endsWith(":portalSkin"))
		        	{
		        		currentSkin = new SkinInfo();
		        		skinInfoList.add(currentSkin);		        		
		        	}
					break;
				case 1: // /queryResponse/queryResult/item/permissions/value/item
		        	if (type!=null && type.endsWith(":portalSkinFolder"))
		        	{
						if (!canWriteStyles)
						{
							// Once canWriteStyles is true, later permission entries are not read,
							// so a later value cannot clear it.
							String elementText = pathIt.getElementText();
							canWriteStyles = "write".equals(elementText);
							continue;
						}
		        	}
					break;
				case 2: // /queryResponse/queryResult/item/specification/value
		        	if (type!=null && type.endsWith(":portalSkin"))
		        	{
		        		String spec = pathIt.getElementText();	    
				        try {
				        	String upgradedSpec = null;
				        	if (upgradeManager!=null)
				        	{
				        		// A non-null upgrade replaces the spec and marks the skin
				        		// upgraded; null keeps the spec as received. An upgrade failure is
				        		// rethrown as XMLStreamException.
				        		upgradedSpec = upgradeManager.upgrade(spec, CURRENT_SKIN_VERSION);
				        	}
							if (upgradedSpec!=null)
							{
								currentSkin.isUpgraded=true;
								currentSkin.specification = upgradedSpec;
								continue;
							}
							currentSkin.specification = spec;
						} catch (SkinUpgradeException e) {
							throw new XMLStreamException(e);
						}
		        	}
					break;
				case 3: // /queryResponse/queryResult/item/published/value
		        	if (type!=null && type.endsWith(":portalSkin"))
		        	{
						// Published only when the text is "true" in any letter case; any other
						// value gives false.
						currentSkin.published = "true".equalsIgnoreCase(pathIt.getElementText());
		        	}
					break;
				case 4: // /queryResponse/queryResult/item/resourceLocation/value
		        	if (type!=null && type.endsWith(":portalSkin"))
		        	{
		        		currentSkin.resourceLocation = pathIt.getElementText();
		        	}
					break;
				case 5: // /queryResponse/queryResult/item/defaultName/value
		        	if (type!=null && type.endsWith(":portalSkin"))
		        	{
		        		currentSkin.skinName = pathIt.getElementText();
		        	}
					break;
				case 6: // /queryResponse/queryResult/item/storeID/value
		        	if (type!=null && type.endsWith(":portalSkin"))
		        	{
						currentSkin.storeID = pathIt.getElementText();	    
		        	}
					break;
					
				}
			}
		}
	}
	/**
	 * Plain holder filled either from query results or as a placeholder; published and isUpgraded
	 * stay false unless set.
	 */
	public static class SkinInfo
	{
		public String skinName;
		public String specification;
		public String resourceLocation;
		public String storeID;
		public boolean published;
		public boolean isUpgraded;
	}	
	
}
