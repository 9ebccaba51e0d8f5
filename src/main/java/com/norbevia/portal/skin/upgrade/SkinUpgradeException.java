package com.norbevia.portal.skin.upgrade;

import com.norbevia.portal.utils.LocalizableException;

/**
 * This exception is thrown when an error occurs while upgrading a skin.
 * 
 */
public class SkinUpgradeException extends LocalizableException {

	/**
	 * Kept fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = -5585330613632052969L;

	/**
	 * Creates a new instance of SkinUpgradeException.
	 * 
	 * @param key A String representing the Localizable message identifier.
	 */
	public SkinUpgradeException(String key) {
		// The key identifies a localizable message, such as "pf.skin.read.error" used by
		// UpgradeManager.
		super(key);
	}

	/**
	 * Creates a new instance of SkinUpgradeException.
	 * 
	 * @param key A String representing the Localizable message identifier.
	 * @param ex The original cause of this exception.
	 */
	public SkinUpgradeException(String key, Exception ex) {
		super(key, ex);
	}

	/**
	 * Creates a new instance of SkinUpgradeException.
	 * 
	 * @param key A String representing the Localizable message identifier.
	 * @param parms An array of String used to substitute parameters specified in the message.
	 * @param ex The original cause of this exception.
	 */
	public SkinUpgradeException(String key, String[] parms, Exception ex) {
		super(key, parms, ex);
	}

}
