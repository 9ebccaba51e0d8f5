// Stand-in for the maker's BasicHandler (not available): base of the bus handlers. The host runs the lifecycle:
// constructor, compose_impl(engine), configure_impl(configuration), initialize(), invokeImpl(mc) per request,
// dispose().
package com.norbevia.pogo.pdk;

import org.apache.log.Logger;

public abstract class BasicHandler
{
    private final Logger logger;
    private Configuration configuration;

    /** The logger may be null. */
    protected BasicHandler(Logger logger)
    {
        this.logger = logger;
    }

    /** Takes the engine; the base keeps nothing of it, subclasses keep what they need. */
    public void compose_impl(PogoEngine engine) throws PogoException
    {
    }

    /** Keeps the configuration for getRequiredAttribute, then runs the handler's configure. */
    public void configure_impl(Configuration configuration)
    {
        this.configuration = configuration;
        configure(configuration);
    }

    public abstract void configure(Configuration configuration);

    public void initialize()
    {
    }

    public abstract void invokeImpl(MessageContext mc) throws PogoException;

    public void dispose()
    {
    }

    /** The configured attribute; a missing or empty one is logged and thrown. */
    protected String getRequiredAttribute(Logger logger, String name) throws PogoException
    {
        String value = configuration != null ? configuration.getAttribute(name) : null;
        if (value == null || value.length() == 0)
        {
            Logger log = logger != null ? logger : this.logger;
            if (log != null)
                log.error("missing required handler attribute '" + name + "'");
            throw new PogoException("missing required handler attribute '" + name + "'");
        }
        return value;
    }
}
