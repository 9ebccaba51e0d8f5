// Stand-in for the maker's message-trust session (not available): there is no trust service here, so a message
// passes through unchanged.
package com.norbevia.accman.jcam.crypto;

public class TrustedRequestSession
{
    TrustedRequestSession()
    {
    }

    public byte[] setMessageTrust(String serviceID, byte[] soapEnvelope) throws CAMCryptoException
    {
        return soapEnvelope;
    }
}
