// Stand-in for the maker's PogoEngine (not available): the engine that hosts the handlers; here only the view of
// the web application's files.
package com.norbevia.pogo.pdk;

public class PogoEngine
{
    private final PogoEngineContext context;

    public PogoEngine(PogoEngineContext context)
    {
        this.context = context;
    }

    public PogoEngineContext getContext()
    {
        return context;
    }
}
