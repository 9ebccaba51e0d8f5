// Stand-in for the maker's instrumentation storage (not available): the service the current thread works for.
package com.ibm.cognos.pogo.zipi.impl;

public class ZipiStorage
{
    private static final ThreadLocal currentService = new ThreadLocal();

    public static void setCurrentService(String service)
    {
        currentService.set(service);
    }

    public static void clearCurrentService()
    {
        currentService.remove();
    }

    public static String getCurrentService()
    {
        return (String)currentService.get();
    }
}
