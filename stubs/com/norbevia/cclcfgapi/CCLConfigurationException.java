// Stand-in for the maker's CCLConfigurationException (not available): the configuration could not be read.
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception
{
    public CCLConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
