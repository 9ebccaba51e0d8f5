package com.norbevia.portal.fragment.validation;

/**
 * Cleans request parameter values that are echoed into response headers or stylesheets.
 */
public class HttpParameterValidator
{
	/**
	 * Keeps only letters, digits and the characters _ - . , : so the value can sit safely in an
	 * ETag header and an XSLT parameter; for example "JS\r\nX" gives "JSX".
	 */
	public static String validateParameter(String value)
	{
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-.,:".indexOf(c) != -1)
				sb.append(c);
		}
		return sb.toString();
	}
}
