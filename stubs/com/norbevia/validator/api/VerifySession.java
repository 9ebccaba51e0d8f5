// Stand-in for the maker's verify session (not available): signs the values of the parameters a validator
// document declares signed, and checks parameters against the document, unsigning signed ones.
package com.norbevia.validator.api;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class VerifySession
{
    /**
     * Option key: true makes the session lenient, for values the server itself unsigned before: parameters the
     * document does not declare pass unchecked, and a signed parameter's value without a valid signature is taken
     * as it is.
     */
    private static final int LENIENT = 0;

    private static final char SIGNATURE_SEP = '~';

    private final Document doc;
    private boolean lenient;

    VerifySession(Document doc)
    {
        this.doc = doc;
    }

    public void put(int option, boolean value)
    {
        if (option == LENIENT)
            lenient = value;
    }

    /** Each value v of a signed parameter n becomes v~HMAC(n, v). */
    public void prepare(IParameterUpdater parameters) throws ValidatorException
    {
        String[] names = parameters.getParameterNames();
        for (int i = 0; i < names.length; i++)
        {
            Document.Parameter p = doc.getParameter(names[i]);
            if (p == null || !p.signed)
                continue;
            String[] values = parameters.getParameterValues(names[i]);
            String[] signed = new String[values.length];
            for (int j = 0; j < values.length; j++)
                signed[j] = values[j] == null ? null : values[j] + SIGNATURE_SEP + ValidatorFactory.sign(names[i], values[j]);
            parameters.setParameterValues(names[i], signed);
        }
    }

    /**
     * Refuses an undeclared parameter, a signed parameter whose signature is missing or wrong (both
     * unless lenient), and a value its rule does not accept. Once all pass, signed values are
     * written back unsigned.
     */
    public void verify(IParameterUpdater parameters) throws VerifyException, ValidatorException
    {
        Map unsigned = new LinkedHashMap();
        String[] names = parameters.getParameterNames();
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            Document.Parameter p = doc.getParameter(name);
            if (p == null)
            {
                if (lenient)
                    continue;
                throw new VerifyException("parameter '" + name + "' is not declared", "declared parameters: " + doc.getParameterNames());
            }
            String[] values = parameters.getParameterValues(name);
            String[] plain = new String[values.length];
            for (int j = 0; j < values.length; j++)
            {
                String value = values[j];
                if (p.signed && value != null)
                {
                    String checked = unsign(name, value);
                    if (checked == null && !lenient)
                        throw new VerifyException("parameter '" + name + "' has no valid signature", p.toString());
                    value = checked != null ? checked : value;
                }
                if (!p.accepts(value))
                    throw new VerifyException("value of parameter '" + name + "' is refused", p.toString());
                plain[j] = value;
            }
            if (p.signed)
                unsigned.put(name, plain);
        }
        for (Iterator it = unsigned.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            parameters.setParameterValues((String)entry.getKey(), (String[])entry.getValue());
        }
    }

    private static String unsign(String name, String signedValue) throws ValidatorException
    {
        int sep = signedValue.lastIndexOf(SIGNATURE_SEP);
        if (sep == -1)
            return null;
        String value = signedValue.substring(0, sep);
        byte[] expected = ValidatorFactory.sign(name, value).getBytes();
        return MessageDigest.isEqual(expected, signedValue.substring(sep + 1).getBytes()) ? value : null;
    }
}
