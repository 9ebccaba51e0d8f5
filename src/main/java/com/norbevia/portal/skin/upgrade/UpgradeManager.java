package com.norbevia.portal.skin.upgrade;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.common.logging.ServiceLoggerImpl;
import com.norbevia.portal.service.IInputStreamRetriever;
import com.norbevia.portal.skin.upgrade.impl.GenericUpgrade;
import com.norbevia.portal.skin.upgrade.impl.Version1To2Upgrade;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.dom4j.Document;

/**
 * Determines the needed target version of the skin and upgrades it as needed, one version at a time.
 *
 */
public class UpgradeManager {

	
	/**
	 * Order matters: getUpgradeHandler returns the first registered handler that applies.
	 */
	private List<ISkinUpgrade> skinUpgrades = new ArrayList<ISkinUpgrade>();
	
	private final ServiceLogger serviceLogger = new ServiceLoggerImpl(UpgradeManager.class);
	
	private IInputStreamRetriever resourceReader = null;
	
	
	public UpgradeManager(IInputStreamRetriever resourceReader){
		this.resourceReader = resourceReader;
	}
	
	
	/**
	 * Registers an skin upgrade impl.
	 * 
	 * @param upgrade A ISkinUpgrade representing the skin upgrade impl.
	 */
	public void registerUpgrade(ISkinUpgrade upgrade) {
		skinUpgrades.add(upgrade);
	}
	

	/**
	 * Returns the current resource reader implementation, in case it is necessary by skin upgrade implementations.
	 * 
	 * @return <code>IInputStreamRetriever</code> The current resource reader implementation.
	 */
	public IInputStreamRetriever getResourceLoader(){
		return this.resourceReader;
	}
	

	/**
	 * Upgrades a skin specification up to the given target version.
	 * 
	 * @param spec A String with a representation of the source skin specification.
	 * @param targetVersion A double precision floating-point with the target skin version.
	 * 
	 * @return A String representing the upgraded skin specification.
	 * 
	 * @throws SkinUpgradeException If there occurred an error while upgrading the skin. 
	 */
	public String upgrade(String spec, double targetVersion) throws SkinUpgradeException {
		
		double version = getSkinVersion(spec);
		String upgradedSpec = spec;
		
		/*
		 * Will continue the upgrade as long as there is upgrade handlers that could move to a higher version of the skin.
		 */
		ISkinUpgrade currentUpgrade = null;
		// Each step must strictly raise the version without passing the target. A spec read as 1.0
		// with target 2.1 needs a chain reaching 2.1, for example 1.0 to 2.0 and then 2.0 to 2.1.
		// If the chain stops at 2.0, null is returned.
		while ((currentUpgrade = getUpgradeHandler(version, targetVersion)) != null) {
			upgradedSpec = currentUpgrade.upgrade(upgradedSpec);
			version = currentUpgrade.getTargetVersion(version);
			if (version >= targetVersion)
				return upgradedSpec;
		}
		
		// Also reached when the spec is already at or above the target, since no handler qualifies
		// then.
		return null;
	}
	
	
	/**
	 * Returns the skin upgrade handler for the given version.
	 * 
	 * @param version A double precision floating-point with the skin's version.
	 * @param targetVersion A double precision floating-point with the highest allowed result version.
	 * 
	 * @return A ISkinUpgrade representing the skin upgrade handler for the given version.
	 */
	protected ISkinUpgrade getUpgradeHandler(double version, double targetVersion) {
		for (ISkinUpgrade upgrade : skinUpgrades) {
			// Asked before canUpgrade, so getTargetVersion must cope with versions the handler
			// does not support.
			double newVersion = upgrade.getTargetVersion(version);
			if (upgrade.canUpgrade(version) && newVersion > version && newVersion <= targetVersion) { 
				return upgrade;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns a double precision floating-point that represents the skin style version.
	 * 
	 * @param spec A String with representing the skin specification.
	 * 
	 * @return A double precision floating-point with the skin specification version.
	 * 
	 * @throws SkinUpgradeException
	 */
	double getSkinVersion(String spec) throws SkinUpgradeException {
		double version = 0; // set invalid version to 0 so, it fails on comparison
		
		try {
			XMLStreamReader xsr = XMLStreamFactory.createXMLStreamReader(new StringReader(spec));
			
			// Only the root element is examined. An input with no element at all keeps version 0.
			if (StaxUtils.moveToNextElement(xsr)) {
				String versionString =  xsr.getAttributeValue("", "version");
				if (versionString != null) {
					// A non-numeric version attribute throws here and ends up as
					// SkinUpgradeException.
					version = Double.parseDouble(versionString);
					
				} else {
					String tagName = xsr.getLocalName();
					if ("uiSkin".equals(tagName)) { // version 2 skins don't have a version attribute
						version = 2.0;
					} else {
						version = 1.0; 
					}
				}
			}
			return version;
			
		} catch (Exception e) {
			if (serviceLogger.isErrorEnabled()) {
				serviceLogger.error("Error while extracting version from spec: " +spec, e);
			}
			// Parse errors of any kind are rethrown under one message key, with the original
			// exception as the cause.
			throw new SkinUpgradeException("pf.skin.read.error", e);
		}
	}
	
	
	
	/**
	 * Helper method that registers the standard upgrades on a manager: Skin 1.0 to 2.0 and all other types.
	 * 
	 * @param manager <code>UpgradeManager</code> to register the upgrades on.
	 */
	public static void registerDefaultUpgrade(UpgradeManager manager) {
		// Single instance for handling Skin 1.0 to Skin 2.0 (non-specific)
		manager.registerUpgrade(new Version1To2Upgrade(manager.getResourceLoader()));
		// Support for upgrading all other types
		manager.registerUpgrade(new GenericUpgrade(manager.getResourceLoader()));
	}

	
	/**
	 * Converts a style from given input file to an output file.
	 * 
	 * @param oldSkinName The input file.
	 * @param newSkinName The output file.
	 * @throws FileNotFoundException if the input file can't be found.
	 * @throws SkinUpgradeException if something goes wrong while upgrading.
	 */
	private void convertSkin(String oldSkinName, String newSkinName) throws FileNotFoundException, SkinUpgradeException {
		Document oldSkin = Utils.loadDoc(new InputStreamReader(new FileInputStream(oldSkinName), StandardCharsets.UTF_8));
		// The upgrade goes straight to 2.1, passing through every intermediate version.
		String upgraded = this.upgrade(oldSkin.asXML(), 2.1);
		Document newSkin = upgraded == null ? oldSkin : Utils.loadDocFromString(upgraded);
		Utils.saveDoc(newSkin, newSkinName);
	}
	

	/**
	 * Main entry point, will convert a series of skins from version 1 to version 2.1. 
	 * 
	 * @param args parameters are ignored.
	 */
	public static void main(String[] args) {
		try {

			// Set up the upgrade manager
			 
			UpgradeManager um = new UpgradeManager(
				new IInputStreamRetriever(){
					@Override
					public InputStream getInputStreamFromResource(String resource) throws IOException{
						// Resource names are opened as file paths relative to the working
						// directory.
						return new FileInputStream(resource);
					}
					
				});
			// Version1To2Upgrade is registered before GenericUpgrade, so it is tried first
			// wherever both apply.
			registerDefaultUpgrade(um);

			um.convertSkin("skins/business.xml", "themes/business_old.xml");
			um.convertSkin("skins/classic.xml", "themes/classic_old.xml");
			um.convertSkin("skins/contemporary.xml", "themes/contemporary_old.xml");
			um.convertSkin("skins/modern.xml", "themes/modern_old.xml");
			um.convertSkin("skins/presentation.xml", "themes/presentation_old.xml");
			um.convertSkin("skins/corporate.xml", "themes/corporate_old.xml");
			System.out.println("Done upgrading 1.0 skins.");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
