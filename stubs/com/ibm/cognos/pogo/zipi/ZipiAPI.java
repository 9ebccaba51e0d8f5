// Stand-in for the maker's instrumentation API (not available): starts timers of the current thread's service.
package com.ibm.cognos.pogo.zipi;

import com.ibm.cognos.pogo.zipi.impl.ZipiStorage;

public class ZipiAPI
{
    public static ZipiTimer startOuterTimer(String name)
    {
        return new ZipiTimer(ZipiStorage.getCurrentService(), name);
    }
}
