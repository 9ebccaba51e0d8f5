// Stand-in for the maker's user-session token service (not available): an authenticity token is the HMAC of the
// user session id.
package com.norbevia.accman.jcam.crypto;

public class UserSessionIDSession
{
    private static final byte[] PURPOSE = "authenticity".getBytes();

    UserSessionIDSession()
    {
    }

    public byte[] generateAuthenticityToken(byte[] userSessionId) throws CAMCryptoException
    {
        return CAMFactory.textToken(new byte[][] {PURPOSE, userSessionId});
    }

    /** 1 when the token belongs to the user session id, 0 otherwise. */
    public int verifyAuthenticityToken(byte[] token, byte[] userSessionId) throws CAMCryptoException
    {
        return CAMFactory.same(token, generateAuthenticityToken(userSessionId)) ? 1 : 0;
    }
}
