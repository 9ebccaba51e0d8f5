// Stand-in for the maker's security-service error (not available).
package com.norbevia.accman.jcam.crypto;

public class CAMCryptoException extends Exception
{
    public CAMCryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
