// Stand-in for the maker's security-service factory (not available): its sessions sign with HMAC-SHA256
// (javax.crypto) under a random key made once per process, so tokens are valid only in this process.
package com.norbevia.accman.jcam.crypto;

import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.io.SAXReader;

public class CAMFactory
{
    private static final byte[] KEY = new byte[32];
    static
    {
        new SecureRandom().nextBytes(KEY);
    }

    private String serviceID;

    /** Reads the service id from <initializeDocument><serviceID>..</serviceID></initializeDocument>. */
    public void initialize(byte[] initDocument) throws CAMCryptoException
    {
        try
        {
            String id = new SAXReader().read(new ByteArrayInputStream(initDocument)).getRootElement().elementTextTrim("serviceID");
            if (id == null || id.length() == 0)
                throw new CAMCryptoException("no serviceID in the initialize document", null);
            serviceID = id;
        }
        catch (org.dom4j.DocumentException e)
        {
            throw new CAMCryptoException("bad initialize document", e);
        }
    }

    public TrustedRequestSession createTrustedSession() throws CAMCryptoException
    {
        checkInitialized();
        return new TrustedRequestSession();
    }

    public GenericTrustedSession createGenericTrustedSession() throws CAMCryptoException
    {
        checkInitialized();
        return new GenericTrustedSession();
    }

    public UserSessionIDSession createUserSessionIDSession() throws CAMCryptoException
    {
        checkInitialized();
        return new UserSessionIDSession();
    }

    public SigningSession createSigningSession() throws CAMCryptoException
    {
        checkInitialized();
        return new SigningSession();
    }

    private void checkInitialized() throws CAMCryptoException
    {
        if (serviceID == null)
            throw new CAMCryptoException("CAMFactory is not initialized", null);
    }

    /** HMAC-SHA256 of the parts, each followed by a 0 byte so that part boundaries count. */
    public static byte[] hmac(byte[][] parts) throws CAMCryptoException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            for (int i = 0; i < parts.length; i++)
            {
                mac.update(parts[i] != null ? parts[i] : new byte[0]);
                mac.update((byte)0);
            }
            return mac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new CAMCryptoException("HMAC failed", e);
        }
    }

    /** The HMAC as URL-safe base64 text (ASCII bytes). */
    public static byte[] textToken(byte[][] parts) throws CAMCryptoException
    {
        return Base64.getUrlEncoder().withoutPadding().encode(hmac(parts));
    }

    /** Constant-time comparison. */
    public static boolean same(byte[] a, byte[] b)
    {
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }
}
