// Stand-in for the maker's secure-error library (not available): keeps the full error text in the server log
// under a new error id and returns that id, which is all the user is shown.
package com.norbevia.caf;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.UUID;
import java.util.logging.Logger;

public class CAFLibrary
{
    private static final Logger logger = Logger.getLogger("caf.secureError");

    public static String secureError(String errorText, BIBusEnvelope envelope)
    {
        if (errorText == null)
            return null;
        String id = UUID.randomUUID().toString();
        logger.severe("secure error " + id + ": " + errorText);
        return id;
    }
}
