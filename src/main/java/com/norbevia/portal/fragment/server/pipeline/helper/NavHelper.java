/*
 * Binds by reflection, once at class load, to four static conversion methods of another NavHelper
 * class that map between navigation ids and content-manager search paths or store ids. Each public
 * method forwards its argument to the bound method and returns the string result, or returns null
 * when the method could not be bound. Any reflection or invocation failure is wrapped in a
 * RuntimeException carrying a message key.
 */
package com.norbevia.portal.fragment.server.pipeline.helper;

import java.lang.reflect.Method;

public class NavHelper
{
    private static Method NAV_TO_CM;
    private static Method NAV_TO_CM_STOREID;
    private static Method CM_ID_TO_NAV;
    private static Method CM_PATH_TO_NAV;


    static
    {
        // If the class or a method cannot be found the error is only printed; methods bound before
        // the failure stay usable and the rest stay null, making their wrappers return null.
        try
        {
            Class navHelper = Class.forName("com.norbevia.cps.bseries.xts.request.nav.helpers.NavHelper"); //$NON-NLS-1$
            if ( navHelper != null )
            {
                NAV_TO_CM = navHelper.getMethod("getCMSearchPath", String.class ); //$NON-NLS-1$
                NAV_TO_CM_STOREID = navHelper.getMethod("getStoreId", String.class ); //$NON-NLS-1$
                CM_PATH_TO_NAV = navHelper.getMethod("getNavIdFromSreachPath", String.class ); //$NON-NLS-1$
                CM_ID_TO_NAV = navHelper.getMethod("getNavIdFromStoreId", String.class ); //$NON-NLS-1$
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.err );
        }
    }

    public static String getSearchPathFromNavId( String id )
    {
            if ( NAV_TO_CM != null )
            {
                try
                {
                    // A null receiver means the bound method is invoked as static.
                    String searchPath = (String)NAV_TO_CM.invoke( null, id );
                    // The root search path is reported as null, so callers see no search path for
                    // the root.
                    return searchPath.equals("root") ? null : searchPath; //$NON-NLS-1$
                }
                catch ( Exception e )
                {
                    throw new RuntimeException( "pf.fragment.bridge.executionfailed", e );   //$NON-NLS-1$
                }
            }
            return null;
    }

    public static String getNavIdFromCMId( String id )
    {
        if ( CM_ID_TO_NAV != null )
        {
            try
            {
                return (String)CM_ID_TO_NAV.invoke( null, id );
            }
            catch ( Exception e )
            {
                throw new RuntimeException( "pf.fragment.bridge.executionfailed", e );   //$NON-NLS-1$
            }
        }
        return null;
    }
    
    public static String getNavIdFromCMSearchPath( String id )
    {
        if ( CM_PATH_TO_NAV != null )
        {
            try
            {
                return (String)CM_PATH_TO_NAV.invoke( null, id );
            }
            catch ( Exception e )
            {
                throw new RuntimeException( "pf.fragment.bridge.executionfailed", e );   //$NON-NLS-1$
            }
        }
        return null;
    }


    public static String getStoreId( String navId )
    {
            if ( NAV_TO_CM_STOREID != null )
            {
                try
                {
                    return (String)NAV_TO_CM_STOREID.invoke( null, navId );
                }
                catch ( Exception e )
                {
                    throw new RuntimeException( "pf.fragment.bridge.executionfailed", e );   //$NON-NLS-1$
                }
            }
            return null;
    }

}
