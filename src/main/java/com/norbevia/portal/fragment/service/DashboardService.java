/*
 * Handles fragment requests arriving on the bus by running a DashboardProcessor and packaging its
 * buffered output as a response envelope with a MIME attachment. configure builds a fresh IContext
 * of settings (XSLT names, dispatcher and content manager paths, SOAP connection factories, a
 * cached routing table, a resource loader, "portal." parameters and pf.properties values), and
 * initialize passes that context to the processor, so it depends on configure having run.
 * invokeImpl reads that state under the read side of a static ReadWriteLock, while compose_impl,
 * configure and dispose take the write side, so across all instances no request runs while the
 * engine, context or processor is being replaced. A static thread pool is shared by every
 * instance, counted up in initialize and down in dispose, and rebuilt when its configured size or
 * cleanup time changes.
 */
package com.norbevia.portal.fragment.service;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.BIBusEnvelopeUtils;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.ResourceLoaderImpl;
import com.norbevia.portal.fragment.routing.DynamicProducerRoutingTable;
import com.norbevia.portal.fragment.routing.RoutingTable;
import com.norbevia.portal.fragment.routing.RoutingUtils;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.DashboardProcessor;
import com.norbevia.portal.fragment.server.document.DocumentFactoryImpl;
import com.norbevia.portal.fragment.validation.ValidationManager;
import com.norbevia.portal.soap.impl.BusConnectionImpl;
import com.norbevia.portal.soap.impl.SOAPConnectionFactoryImpl;
import com.norbevia.portal.soap.impl.TrustedSOAPConnectionFactoryImpl;
import com.norbevia.portal.thread.DefaultRerunnable;
import com.norbevia.portal.thread.ThreadPool;
import com.norbevia.portal.utils.ContextImpl;
import com.norbevia.portal.utils.DebugHelper;
import com.norbevia.portal.utils.IContext;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.NavSystem;
import com.norbevia.portal.utils.NumberUtils;
import com.norbevia.portal.utils.ReadWriteLock;
import com.norbevia.portal.utils.RecordingHelper;
import com.norbevia.portal.utils.io.SharedByteArrayOutputStream;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetHeaders;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.Cookie;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class DashboardService extends BasicHandler
{
    /**
     * Passed to BasicHandler by the no-argument constructor and used by getRequiredAttribute in
     * configure; request-time logging goes through the per-instance ServiceLogger instead.
     */
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(DashboardService.class.getName());
    
    /**
     * Thread pool shared by the dashboard service instances
     */
    private static ThreadPool THREAD_POOL;
    
    /**
     * Initial thread pool size from the configuration. This is cached
     * so that we know when the configuration has changed and we need to
     * create a new pool.
     */
    private static int THREAD_POOL_SIZE;
    
    /**
     * Thread pool cleanup time from the configuration. This is cached
     * so that we know when the configuration has changed and we need to
     * create a new pool. 
     */
    private static int THREAD_POOL_CLEANUP_TIME;
    
    /**
     * Number of dashboard service instances that use the thread pool.
     */
    private static int THREAD_POOL_REF_COUNT = 0;
    
    /**
     * Keep track of how many dashboard services are using the thread
     * pool.
     */
    private static synchronized int addThreadPoolRef()
    {
        return ++THREAD_POOL_REF_COUNT;
    }

    /**
     * Decrement number of dashboard service instances that are using the
     * thread pool.
     */
    private static synchronized int removeThreadPoolRef()
    {
        // dispose terminates the shared pool once this count drops to zero or below, so each
        // initialize must be matched by one dispose.
        return --THREAD_POOL_REF_COUNT;
    }
    
    /**
     * Initialize thread pool parameters if they have not been set and
     * get the thread pool instance. Re-create the pool if the thread
     * pool configuration parameters have changed. 
     */
    private static synchronized ThreadPool getThreadPool(final IContext context, final ServiceLogger logger) 
        throws LocalizableException
    {
        // Read new configuration
        int poolSize = NumberUtils.parse((String)context.getProperty("portal.threadpool.initsize"), 5);
        // The cleanup setting is read in seconds and stored in milliseconds; with 3600 passed as
        // the default this gives 3,600,000 ms.
        int cleanupTime = NumberUtils.parse((String)context.getProperty("portal.threadpool.cleanup"), 3600) * 1000;
        
        // The first caller creates the pool lazily and records the settings it was built with, so
        // later calls can detect a change.
        if (THREAD_POOL == null)
        {
            // The cached fields are set before createThreadPool runs because that method logs the
            // static fields, not its arguments.
            THREAD_POOL_SIZE = poolSize;
            THREAD_POOL_CLEANUP_TIME = cleanupTime;
            THREAD_POOL = createThreadPool(poolSize, cleanupTime, logger);
        }
        
        // Re-create the pool if configuration has changed
        else if (THREAD_POOL_SIZE != poolSize ||
                 THREAD_POOL_CLEANUP_TIME != cleanupTime)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Thread pool configuration changed. Terminating and creating a new one.");
                logger.debug("Old pool size: " + THREAD_POOL_SIZE);
                logger.debug("Old cleanup time (in millisec): " + THREAD_POOL_CLEANUP_TIME);
                logger.debug("Pool size: " + poolSize);
                logger.debug("Cleanup time (in millisec): " + cleanupTime);
            }
            
            // The old pool is terminated before the replacement is built, so the size and cleanup
            // time always describe the live pool.
            THREAD_POOL.terminate();
            THREAD_POOL_SIZE = poolSize;
            THREAD_POOL_CLEANUP_TIME = cleanupTime;
            THREAD_POOL = createThreadPool(poolSize, cleanupTime, logger);
        }
        
        return THREAD_POOL;
    }
    
    /**
     * Terminate the thread pool.
     */
    private static synchronized void terminatePool(ServiceLogger logger)
    {
        // The null check makes repeated termination a no-op, and clearing the field lets a later
        // getThreadPool build a new pool.
        if (THREAD_POOL != null)
        {
            if (logger.isDebugEnabled())
                logger.debug("Terminating fragment thread pool.");
            
            THREAD_POOL.terminate();
            THREAD_POOL = null;
        }
    }

    /**
     * Create a new thread pool.
     */
    private static ThreadPool createThreadPool(int poolSize, int cleanupTime, ServiceLogger logger)
        throws LocalizableException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("creating thread pool to be used by page rendering");
            logger.debug("Pool size: " + THREAD_POOL_SIZE);
            logger.debug("Cleanup time (in millisec): " + THREAD_POOL_CLEANUP_TIME);
        }
        
        ThreadPool threadpool = new ThreadPool("portal");
        // Threads are named from "fragmentrequest" and the pool is given the DefaultRerunnable
        // class name along with the size and cleanup time.
        threadpool.initialize(poolSize, "fragmentrequest", cleanupTime, DefaultRerunnable.class.getName());
        
        return threadpool;
    }

    /**
     * Per-instance logger; it is also the source of request and session ids and performance timers
     * in invokeImpl.
     */
    private ServiceLogger logger = new ServiceLoggerImpl(DashboardService.class);

    /**
     * Set by compose_impl; configure, createRoutingTable and registerApplicationValidator all read
     * resources through it, so composition must come first.
     */
    private PogoEngine engine;
  
    private ICCLConfiguration cclConfiguration;

    /**
     * Replaced with a new ContextImpl on every configure, so properties from an earlier
     * configuration do not carry over.
     */
    private IContext context;

    /**
     * Created in initialize and cleared in dispose; invokeImpl hands every request to it.
     */
    private DashboardProcessor dashboard;

    /**
     * Created only when pf.properties sets record.pipeline to "true" and kept across
     * reconfigurations.
     */
    private RecordingHelper recordingHelper = null;

    /**
     * Static, so the lock is shared by every DashboardService instance, not only this one.
     */
    private static ReadWriteLock mutex = new ReadWriteLock();
    
    /**
     * Kept across configure calls and rebuilt only when the portal modification time moves
     * forward.
     */
    private RoutingTable routingTable = null;
    
    private Date portalModificationTime = null;

    /**
     * One instance per handler; each configure reconfigures it and republishes it in the new
     * context.
     */
    private InternalFragmentService internalFragmentService = new InternalFragmentService();

    public DashboardService()
    {
        super(category);
    }

    public DashboardService(Logger logger)
    {
        super(logger);
    }

    public void initialize()
    {
        try {
            // The reference is counted before the processor is built, so even when init fails the
            // later dispose decrement still balances it.
            addThreadPoolRef();
            dashboard = new DashboardProcessor(logger);
            dashboard.init(context);
        }
        catch (DashboardException e) 
        {
            if(logger != null && logger.isErrorEnabled()) {            
                logger.error("cannot initialize dashboard processor", e);
            }
        }
    }
    
    public void dispose() 
    {
        try
        {
            // The write lock waits until in-flight requests release their read locks, so the
            // processor is never terminated mid-request.
            mutex.acquireWriteLock();
            try
            {
                if (dashboard != null)
                    dashboard.terminate();
                dashboard = null;
                
                // The thread pool reference is released in the finally block below.
            } 
            catch (DashboardException e) 
            {
                if(logger != null && logger.isErrorEnabled()) 
                {            
                    logger.error("cannot terminate dashboard processor", e);                
                }
            } 
            finally
            {
                try
                {
                    // Running in finally releases this instance's pool reference even when
                    // terminate throws; with two instances the first dispose leaves the count at 1
                    // and keeps the pool, and the second drops it to 0 and terminates it.
                    if (removeThreadPoolRef() <= 0)
                        terminatePool(logger);
                }
                finally
                {
                    // The nested finally releases the lock even if terminatePool throws.
                    mutex.releaseWriteLock();
                }
            }
        }
        catch (InterruptedException e1)
        {
            // When the wait for the lock is interrupted, the processor and pool reference are left
            // untouched.
            if(logger != null && logger.isErrorEnabled()) 
            {            
                logger.error("an exception was encountered when attempting acquire write lock to terminate the dashboard service", e1);                
            }        
        }
    }

    public void configure(Configuration config) 
    {
        try
        {
            // Held for the whole rebuild so no request sees a half-filled context.
            mutex.acquireWriteLock();
            try 
            {     
                // Setup our internal fragment service
                internalFragmentService.configure(config, engine);
                
                cclConfiguration = config.getICCLConfiguration();
                context = new ContextImpl();
                
                // The application name chooses the subfolder of /WEB-INF/fragments/applications
                // used for paths, routing and validation below.
                String application = getRequiredAttribute(category, "application");
                String webinfRootPath = "/WEB-INF/fragments";
                
                context.setProperty("internalFragmentService", internalFragmentService);
                
                context.setProperty("xslt.xmlashtml", "xmlashtml.xslt");
                context.setProperty("xslt.page", "page.xslt");
                context.setProperty("xslt.pagelet", "pagelet.xslt");                
                context.setProperty("xslt.script", "script.xslt");
                context.setProperty("xslt.css", "cssstyles.xslt");
                context.setProperty("xslt.messageasjs", "messageasjs.xslt");
                context.setProperty("xslt.message", "messages/pfmessages.xml");
                

                // For an application named "sample" this yields
                // "/WEB-INF/fragments/applications/sample".
                String rootAppPath = webinfRootPath + "/applications/" + application;
                context.setProperty("application", application);
                context.setProperty("application.path", rootAppPath);
                context.setProperty("css.skin", "corporate");
                context.setProperty("dispatcherPath", new URL(cclConfiguration.getValue("internalDispatcher", true)).getFile());
                String dispatcherUrlOverride = cclConfiguration.getValue("portal.fragment.dispatcher.override", true);
                // A non-empty override wins; a null or empty value falls back to the bus
                // dispatcher constant.
                if ( dispatcherUrlOverride != null && dispatcherUrlOverride.length() > 0 ) {
                    context.setProperty("internalDispatcher", dispatcherUrlOverride);
                } else {
                    context.setProperty("internalDispatcher", BusConnectionImpl.BUS_DISPATCHER);
                }
                context.setProperty("portal.fragment.response.pattern", cclConfiguration.getValue("portal.fragment.response.pattern", true));
                context.setProperty("cookieSecure", cclConfiguration.getValue("cookieSecure", true));
                context.setProperty("fragment.token.check.disabled", cclConfiguration.getValue("fragment.token.check.disabled", true));
                // As with the dispatcher, only the path and query of the content manager URL are
                // stored.
                context.setProperty("cmPath", new URL(cclConfiguration.getValue("contentManager", true)).getFile());
                context.setProperty("contentManager", BusConnectionImpl.BUS_CM);
                context.setProperty("popoEngine", engine);
                context.setProperty("FragmentDocumentFactory", new DocumentFactoryImpl());
                context.setProperty("SoapConnectionFactory", new SOAPConnectionFactoryImpl(context));
                // The two trusted factories differ only in the name passed to them.
                context.setProperty("trustedSoapConnectionFactory", new TrustedSOAPConnectionFactoryImpl(context, "CPS"));
                context.setProperty("consumerTrustedSoapConnectionFactory", new TrustedSOAPConnectionFactoryImpl(context, "CPSConsumer"));
                    
                // Use cached RoutingTable if possible, but check the portal
                // modification time to make sure we do not use a stale one
                Date newPortalModificationTime = RoutingUtils.getPortalModificationTime(context, logger);
                
                // Use old if it has not change time since last time
                if (portalModificationTime == null       //first time must read
                    || newPortalModificationTime.compareTo(portalModificationTime) > 0  // has a later time
                    || routingTable == null)
                {
                    // A table is built on the first call, when the portal was modified after the
                    // cached time, or when none exists; otherwise the cached table is reused.
                    // createRoutingTable reads "application" from the context, so it must run
                    // after that property is set above.
                    routingTable = createRoutingTable();
                    portalModificationTime = newPortalModificationTime;
                }
                // Set on every call because the context object is new each time, even when the
                // table is reused.
                context.setProperty("routingTable", routingTable);
                
                context.setProperty("hideDefaultHeader", cclConfiguration.getValue("hideDefaultPageHeader", true));
                
                // Resources are looked up under /WEB-INF/fragments for the chosen application.
                ResourceLoader resourceLoader = new ResourceLoaderImpl(engine, webinfRootPath, application);
                context.setProperty("resourceLoader", resourceLoader);
                
                //Now add in any startup portal config items
                Collection paramNames = cclConfiguration.getParameterNames();
                // Every CCL parameter whose name starts with "portal." is copied in, overwriting
                // any value set earlier under the same name. This is also where getThreadPool's
                // size and cleanup settings and the concurrent-requests switch come from.
                Iterator it = paramNames.iterator();
                while (it.hasNext())
                {
                    String name = (String)it.next();
                    if (name.startsWith("portal."))
                    {
                        context.setProperty(name, cclConfiguration.getValue(name, true));
                    }
                }
                
                // Create thread pool used by this dashboard service
                Object enableConcurrentRequests = context.getProperty("portal.page.concurrentrequests");
                // Any value other than the exact string "false", including no value, enables the
                // shared pool and stores it in the context.
                if (!"false".equals(enableConcurrentRequests))
                    context.setProperty("portal.threadpool", getThreadPool(context, logger));
                
                Properties props = null;
                try
                {
                    // When pf.properties is not on the classpath the stream is null and load
                    // throws; the exception is logged and props stays an empty Properties, so the
                    // block below still runs with null values.
                    InputStream stream = DashboardService.class.getClassLoader().getResourceAsStream("pf.properties");
                    props = new Properties();
                    try
                    {
                        props.load(stream);
                    }
                    finally
                    {
                        if (stream != null)
                            stream.close();
                    }
                } 
                catch (Exception e) 
                {
                	if(logger != null && logger.isErrorEnabled()) 
                		logger.error("an exception was encountered when attempting to read the pf.properties file", e);                
                }                               
                
                ValidationManager validationManager = ValidationManager.getInstance();
                context.setProperty("validationManager", validationManager);
                // props is null only if the exception came before it was assigned.
                if(props != null) 
                {
                    // Only the exact string "true" turns recording on, and the helper is created
                    // in the same branch that sets the flag invokeImpl checks.
                    if ("true".equals(props.getProperty("record.pipeline")))
                    {
                        if (recordingHelper == null)
                            recordingHelper = new RecordingHelper();
                        context.setProperty("record.pipeline", "true");                          
                        context.setProperty("record.pipeline.location", props.getProperty("record.pipeline.location"));
                    }

                    context.setProperty("portal.help.path", props.getProperty("portal.help.path"));
                    context.setProperty("portal.help.supportedLangs", props.getProperty("portal.help.supportedLangs"));
                    context.setProperty("portal.help.defaultBook", props.getProperty("portal.help.defaultBook"));
                    
                    context.setProperty("controller.debug", props.getProperty("controller.debug"));
                    context.setProperty("controller.debug.file", props.getProperty("controller.debug.file"));
                    context.setProperty("controller.debug.IELite.file", props.getProperty("controller.debug.IELite.file"));
                    context.setProperty("controller.debug.IELite.level", props.getProperty("controller.debug.IELite.level"));
                    
                    // Only initialize controller remote debug from pf.properties
                    // if it has not been set already.
                    if (context.getProperty("portal.remote.debug") == null)
                        context.setProperty("portal.remote.debug", props.getProperty("portal.remote.debug"));
                    
                    context.setProperty("enable.validation", props.getProperty("enable.validation"));
                    
                    HashMap map = new HashMap();  
                    int sepIndex = -1;
                    // The value is split on single whitespace characters and each token at its
                    // first colon. "render:3 cache:1:x bad" gives {render=3, cache=1:x} and skips
                    // "bad"; the empty default gives one empty token, which is skipped.
                    String[] dbgObjects = props.getProperty("controller.debug.objects", "").split("\\s");
                    for(int i=0; i<dbgObjects.length; i++) {
                        sepIndex = dbgObjects[i].indexOf(":");
                        if(sepIndex != -1) {
                            map.put(dbgObjects[i].substring(0,sepIndex), dbgObjects[i].substring(sepIndex + 1));
                        }                
                    }
                    context.setProperty("controller.debug.objects", map);
                    context.setProperty("fragment.token.checklist", props.getProperty("fragment.token.checklist"));
                }
                // Only the first configure that finds the manager uninitialized sets its enable
                // flag, which is true only if pf.properties was read and enable.validation is
                // "true"; later calls leave the flag as it is.
                if (!validationManager.isInitialized())
                    validationManager.initialize("true".equals(props != null ? context.getProperty("enable.validation") : "false"), logger, resourceLoader);
                // A failure here raises a DashboardException, which the handler below catches, so
                // the debug helper and navigation system are then not initialized.
                registerApplicationValidator(validationManager, resourceLoader);
                
                DebugHelper.getInstance().initialize(context);
                NavSystem.initialize();
                
            } 
            catch (Throwable e) {            
                // Every failure, including unchecked ones, is logged and swallowed, so the context
                // may be left only partly filled.
                if(logger != null && logger.isErrorEnabled()) 
                    logger.error("an exception was encountered when attempting to configure the dashboard service", e);                
            } 
            finally
            {
                mutex.releaseWriteLock();
            }
        }
        catch(InterruptedException ie)
        {
            if(logger != null && logger.isErrorEnabled()) 
                logger.error("an exception was encountered when attempting acquire write lock to configure the dashboard service", ie);                
        }
    }

    public void reconfigure(Configuration config) {
        // Reconfiguration takes the same path as configure, so the cached routing table survives
        // unless the portal has been modified since it was built.
        configure(config);
    }

    public void invokeImpl(MessageContext mc) throws PogoException {

        try
        {
            // Requests share the read lock and run concurrently with each other, but they wait
            // while configure, compose_impl or dispose holds the write lock.
            mutex.acquireReadLock();
            try
            {
                // The request and passport ids from the message are handed to ServiceLoggerImpl so
                // they can accompany log output for this request.
                ServiceLoggerImpl.setRequestId(mc.getStrProperty("requestID"));
                ServiceLoggerImpl.setSessionId(mc.getStrProperty("auth.passportid"));
                
                // invoke the overall request perf timer
                Object overallTimer = null;
                if( this.logger.isPerfLevelEnabled(ServiceLogger.LEVEL1 )) {
                    overallTimer = this.logger.startTimer(ServiceLogger.LEVEL1,
                            "invokeImpl",
                            "Request Time",
                            null);
                    
                }
                
                // Bundles the message, the current context and the logger; the processor reads the
                // request from it and leaves status, content type, ETag, cookies and body on it.
                ServiceEnvironment env = new ServiceEnvironment(mc, this.context, this.logger);
                
                // recordingHelper is non-null here because the flag is only set in the branch of
                // configure that creates it.
                if ("true".equals(context.getProperty("record.pipeline")))
                {
                    try {
                        recordingHelper.writeToFile(env.getEnvelope().getAsString(), 
                                                    RecordingHelper.getCompleteDirectory(logger, (String)context.getProperty("record.pipeline.location"), env.getBusHeader()) + "/soapEnvelope",
                                                    "-soapEnvelope.xml", 
                                                    logger);
                    } catch (IOException e1) {                
                        if(logger != null && logger.isErrorEnabled()) 
                            logger.error("Problem writing soap envelope to output file", e1);
                    }
                }
                
                
                // The processor writes the whole body into this buffer, which later becomes the
                // single response attachment.
                SharedByteArrayOutputStream out = new SharedByteArrayOutputStream(4096);
                env.setOutputStream(out);
    
                dashboard.process(env);
                
                BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
                
                // set the response envelope
                BIBusEnvelope responseEnvelope = new BIBusEnvelope();
                // The response header is a copy of the request header, and the request namespaces
                // are copied too.
                responseEnvelope.setBIBusHeader(requestEnvelope.getBIBusHeader().createCopy());
                BIBusEnvelopeUtils.copyNamespacesTo(requestEnvelope, responseEnvelope);
                
                // set cookies
                Map<String, String> cookies = env.getSetCookieList();
                // Each name and value pair from the environment becomes one Set-Cookie entry on
                // the response envelope.
                for (Map.Entry<String, String> cookie : cookies.entrySet())
                {
                    Cookie aCookie = new Cookie();
                    aCookie.setName(cookie.getKey());
                    aCookie.setValue(cookie.getValue());
                    responseEnvelope.addSetCookie(aCookie);
                }
                
                mc.setResponseName("response");
                mc.setProperty("response.envelope", responseEnvelope);
                
                mc.setProperty("response.status_code", Integer.toString(env.getResponseStatus()));
                
                // A 304 response gets only the status code, with no ETag header and no body
                // attachment.
                if(env.getResponseStatus()!=javax.servlet.http.HttpServletResponse.SC_NOT_MODIFIED)
                {
                    if (env.getResponseEtag() != null)
                    {
                        InternetHeaders headers = new InternetHeaders();
                        headers.addHeader("Etag", env.getResponseEtag());              
                        mc.setProperty("response.headers", headers);
                    }
    
                    // The part header is prepended to the body, for example "Content-Type:
                    // text/html\r\n\r\n" followed by the buffered bytes; getBytes uses the
                    // platform default charset.
                    String header = "Content-Type: " + env.getResponseContentType() + "\r\n\r\n";
                    SequenceInputStream inStream = new SequenceInputStream(new ByteArrayInputStream(header.getBytes()), out.toStream());
                    
                    List attachments = new ArrayList();
                    attachments.add(inStream);
                
                    // The attachments are passed as an iterator over a one-element list.
                    mc.setProperty("response.attachments", attachments.iterator() );
                    mc.setProperty("response.boundary", "---=_MIME_BOUNDARY_Q739K9UU82UDLK73");
                }
                
                // stop the overall request timer
                if( overallTimer != null ) {
                    this.logger.stopTimer(overallTimer);
                }

            } finally
            {
                mutex.releaseReadLock();
            }
        }
        catch(InterruptedException ie)
        {
            if(logger != null && logger.isErrorEnabled()) 
                logger.error("an exception was encountered when attempting acquire read lock to handle request", ie);   
            
            // Interruption while waiting for the lock is rethrown as a PogoException carrying its
            // message.
            throw new PogoException(ie.getMessage());
        }
    }

    @Override
    public void compose_impl(PogoEngine pogoengine) throws PogoException {
        try
        {
            mutex.acquireWriteLock();
            try
            {
                // The engine is stored under the write lock before the superclass composes, so
                // configure and the routing helpers see it.
                engine = pogoengine;
                super.compose_impl(pogoengine);
            } finally
            {
                mutex.releaseWriteLock();
            }
        }
        catch(InterruptedException ie)
        {
            if(logger != null && logger.isErrorEnabled()) 
                logger.error("an exception was encountered when attempting acquire write lock to compose the dashboard service", ie);                
            
            throw new PogoException(ie.getMessage());
        }
    }
    
    private RoutingTable createRoutingTable()
    {
        // default routings
        RoutingTable routingTable = new RoutingTable();
        
        // Static routings come first from the shared routing.xml and then from the application's
        // own file, all added to one table, followed by the content manager producer routings. Any
        // exception is logged and the table built so far is returned.
        try 
        {
            // add static routings 
            XMLStreamReader xsr;
            
            // first try to get routing.xml
            InputStream in = engine.getContext().getResourceAsStream("/WEB-INF/fragments/routing.xml");
            // A missing file is skipped and not treated as an error.
            if ( in != null ) {
                try {
                    xsr = XMLStreamFactory.createXMLStreamReader(in);
                    routingTable.addRoutingsFromStream(xsr);
                } finally {
                    in.close();
                }
            }
            
            // now try to get application routing.xml
            String application = (String)context.getProperty("application");
        
            // The application-specific file is only looked for when configure has set an
            // application name.
            if (application != null) {
                in = engine.getContext().getResourceAsStream("/WEB-INF/fragments/applications/" + application + "/routing.xml");
                if ( in != null ) {
                    try {
                        xsr = XMLStreamFactory.createXMLStreamReader(in);
                        routingTable.addRoutingsFromStream(xsr);
                    } finally {
                        in.close();
                    }
                }
            }
        
            // add CM producer routings 
            addCMProducerRoutings(routingTable);
        

        }
        catch (Exception e) {
            if(logger != null && logger.isErrorEnabled()) 
                logger.error("malformed url for connection", e);
        }        
        
        return routingTable;
    }    

    private void registerApplicationValidator(ValidationManager validationManager, ResourceLoader resourceLoader) throws DashboardException {

        // Nothing is registered unless the validation manager was enabled when it was initialized.
        if ( validationManager.isValidationEnabled() ) {
            String applicationPath = (String)context.getProperty("application.path");
            try {

                // The validator is declared in application.xml in the application folder.
                InputStream in = engine.getContext().getResourceAsStream(applicationPath + "/" + "application.xml");
                if ( in != null ) {
                    XMLStreamReader reader = null;
                    try {
                    reader = XMLStreamFactory.createXMLStreamReader(in);
                    // Only the first validator element is used; its namespace, namespace-alias and
                    // href attributes are passed on, and a missing attribute is passed as null.
                    if (StaxUtils.moveToElement("validator", reader)) {
                        String namespace = reader.getAttributeValue("", "namespace");
                        String namespace_alias = reader.getAttributeValue("", "namespace-alias");
                        String href = reader.getAttributeValue("", "href");
                        
                        String application = (String)context.getProperty("application");
                        validationManager.registerApplicationValidator(application, namespace, namespace_alias, href, resourceLoader);               
                    }
                    } finally {
                        // The nested finally closes the stream even if closing the reader throws.
                        try {
                            if (reader != null)
                                reader.close();
                        } finally {
                            in.close();
                        }
                    }
                }
            }
            catch (Throwable e) {
                // Any failure, including an unchecked one, is wrapped with the localization key
                // for a validation startup failure.
                throw new DashboardException("pf.fragment.validation.initfailed", e);
            }
        }
    }
    
    private void addCMProducerRoutings(RoutingTable routingTable)
    {
        // A child table named "cmprovider" is added to the main table, and producer routings for
        // "/portal//portletProducer" are added through RoutingUtils.
        RoutingTable cmProvider = new RoutingTable("cmprovider", "");
        routingTable.addRouting(cmProvider);
        RoutingUtils.addProducerRoutings(routingTable, cmProvider, "/portal//portletProducer", context, logger);

        // add a routing table for the retrieved producers from CM
        DynamicProducerRoutingTable dynProducerTable = new DynamicProducerRoutingTable(routingTable, context, logger);
        // The dynamic producer table is nested under the cmprovider child and is given the main
        // table, the context and the logger.
        cmProvider.addRouting(dynProducerTable);
    }    
}
