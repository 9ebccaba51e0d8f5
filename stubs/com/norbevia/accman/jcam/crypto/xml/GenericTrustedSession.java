// Stand-in for the maker's trust-token session (not available): a trust token is the HMAC of the input and the
// passport id it was made for.
package com.norbevia.accman.jcam.crypto.xml;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;

import java.nio.charset.StandardCharsets;

public class GenericTrustedSession
{
    private static final byte[] PURPOSE = "trust".getBytes();

    public GenericTrustedSession()
    {
    }

    public byte[] createTrustToken(byte[] input, String passportID) throws CAMCryptoException
    {
        return CAMFactory.textToken(new byte[][] {PURPOSE, input, passportID != null ? passportID.getBytes(StandardCharsets.UTF_8) : null});
    }

    public boolean verifyTrustToken(byte[] token, byte[] input, String passportID) throws CAMCryptoException
    {
        return CAMFactory.same(token, createTrustToken(input, passportID));
    }
}
