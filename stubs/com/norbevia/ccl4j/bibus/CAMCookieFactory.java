// Stand-in for the maker's passport cookie factory (not available).
package com.norbevia.ccl4j.bibus;

public class CAMCookieFactory
{
    public static CAMCookie createCAMCookie(String camPassportCookie)
    {
        return new CAMCookie(camPassportCookie);
    }
}
