// Stand-in for the maker's signing session (not available): HMAC-SHA256 under the process key.
package com.norbevia.accman.jcam.crypto;

public class SigningSession
{
    SigningSession()
    {
    }

    public byte[] hmac(byte[] data) throws CAMCryptoException
    {
        return CAMFactory.hmac(new byte[][] {data});
    }

    public boolean hmacVerify(byte[] signature, byte[] data) throws CAMCryptoException
    {
        return CAMFactory.same(signature, hmac(data));
    }
}
