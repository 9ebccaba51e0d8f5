package com.norbevia.portal.skin.upgrade;

/**
 * Defines generic interface for skin upgrading implementations.
 *
 */
public interface ISkinUpgrade {

	/**
	 * Determines if the skin implementation can upgrade a skin from a given version.
	 * 
	 * @param version A double precision floating-point with the skin's version.
	 * 
	 * @return A boolean value which determines if the current skin implementation can upgrade a skin from the specified version.
	 */
	boolean canUpgrade(double version);

	
	/**
	 * Returns the upgraded skin version, given the version specified as parameter.
	 * 
	 * @param version A double precision floating-point with skin's version.
	 * 
	 * @return A double precision floating-point with the target skin version.
	 */
	double getTargetVersion(double version);
	
	
	/**
	 * Upgrades a skin specification passed as parameter.
	 * 
	 * @param spec A String with the representation of a skin specification.
	 * 
	 * @return A String with the upgraded skin specification.
	 * 
	 * @throws SkinUpgradeException If implementation couldn't successfully upgrade the skin.
	 */
	String upgrade(String spec) throws SkinUpgradeException;

	
}
