// Stand-in for the maker's validator engine (not available): makes validator documents and verify sessions; the
// namespaces of documents come from the import resolvers added to it. Signatures are HMAC-SHA256 (javax.crypto)
// under a random key made once per process.
package com.norbevia.validator.api;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ValidatorFactory
{
    private static final byte[] KEY = new byte[32];
    static
    {
        new SecureRandom().nextBytes(KEY);
    }

    private final List resolvers = new CopyOnWriteArrayList();

    public void addImportResolver(IImportResolver resolver)
    {
        resolvers.add(resolver);
    }

    public Document createDocument()
    {
        return new Document(this);
    }

    public VerifySession createVerifySession(Document doc) throws ValidatorException
    {
        if (doc == null || !doc.isLoaded())
            throw new ValidatorException("the validator document is not loaded", null);
        return new VerifySession(doc);
    }

    /** The document of the namespace from the first resolver that knows it, or null. */
    Reader resolve(String namespace)
    {
        for (Iterator it = resolvers.iterator(); it.hasNext();)
        {
            Reader reader = ((IImportResolver)it.next()).xmlDocument(namespace);
            if (reader != null)
                return reader;
        }
        return null;
    }

    /** URL-safe base64 HMAC of the two texts. */
    static String sign(String context, String text) throws ValidatorException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            mac.update(context.getBytes(StandardCharsets.UTF_8));
            mac.update((byte)0);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new ValidatorException("cannot sign", e);
        }
    }
}
