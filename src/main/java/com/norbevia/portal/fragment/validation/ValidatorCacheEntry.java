/*
 * Plain holder pairing an int type code, matched against the three TYPE_ constants, with a
 * validator namespace and validator XML text; all fields are public.
 */
package com.norbevia.portal.fragment.validation;

public class ValidatorCacheEntry
{
	public static int TYPE_NO_VALIDATOR = 0;
	public static int TYPE_VALIDATORXML = 1;
	public static int TYPE_DEFAULTNAMESPACE = 2;
	public int cacheType;
	public String validatorNS;
	public String validatorXML;
	
	public ValidatorCacheEntry(int cacheType, String validatorNS, String validatorXML)
	{
		this.cacheType = cacheType;
		this.validatorNS = validatorNS;
		this.validatorXML = validatorXML;
	}
}
