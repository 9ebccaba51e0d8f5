/*
 * A message value paired with the locale it was found in. Equality compares both fields, so
 * List.contains can spot duplicates.
 */
package com.norbevia.portal.utils.localization;

public class ResourceValue
{
	public ResourceValue(String value, String localeName)
	{
		 this.value = value;
		 this.localeName = localeName;
	}

	public boolean equals(Object object)
	{
		boolean result = false;

		if(object instanceof ResourceValue)
		{
			ResourceValue res = (ResourceValue)object;
			
			// Null-safe comparison: a null value or localeName equals only another null, so two
			// instances match only when both fields agree.
			if(value != null)
			{
				if ( (res.value == null) || !value.equals(res.value) ) return false;
			}
			else if (res.value != null) return false;

			if(localeName != null)
			{
				if ( (res.localeName == null) || !localeName.equals(res.localeName) ) return false;
			}
			else if (res.localeName != null) return false;

			result=true;
		}
		
		return result;
	}
	
	public String getValue()
	{
		return value;
	}

	public String getLocaleName()
	{
		return localeName;
	}

	private String		value;
	private String	localeName;
}
