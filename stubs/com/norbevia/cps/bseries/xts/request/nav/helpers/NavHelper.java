// Stand-in for the maker's navigation id helper (not available; loaded by name from
// fragment.server.pipeline.helper.NavHelper): here the navigation id of a content-manager object is its store id,
// and "root" is the id of all content.
package com.norbevia.cps.bseries.xts.request.nav.helpers;

public class NavHelper
{
    private static final String ROOT = "root";

    /** "root" (or no id) gives "root"; any other id gives storeID("<id>"). */
    public static String getCMSearchPath(String navId)
    {
        return isRoot(navId) ? ROOT : "storeID(\"" + navId + "\")";
    }

    public static String getStoreId(String navId)
    {
        return isRoot(navId) ? null : navId;
    }

    public static String getNavIdFromStoreId(String storeId)
    {
        return storeId;
    }

    /** The id of a storeID("x") or storeID('x') path; other paths name no stored id, so null. */
    public static String getNavIdFromSreachPath(String searchPath)
    {
        if (searchPath == null)
            return null;
        String path = searchPath.trim();
        if (path.length() > 11 && (path.startsWith("storeID(\"") && path.endsWith("\")") || path.startsWith("storeID('") && path.endsWith("')")))
            return path.substring(9, path.length() - 2);
        return null;
    }

    private static boolean isRoot(String navId)
    {
        return navId == null || navId.length() == 0 || ROOT.equals(navId);
    }
}
