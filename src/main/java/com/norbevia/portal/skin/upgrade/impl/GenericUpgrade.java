package com.norbevia.portal.skin.upgrade.impl;

import com.norbevia.portal.service.IInputStreamRetriever;
import com.norbevia.portal.skin.upgrade.ISkinUpgrade;
import com.norbevia.portal.skin.upgrade.SkinUpgradeException;
import com.norbevia.portal.skin.upgrade.Utils;

import org.dom4j.Document;

/**
 * Upgrades a 2.0 skin to 2.1 by stamping version="2.1" on its root, so it reads back as 2.1.
 * Keeps no state, so it is thread-safe.
 */
public class GenericUpgrade implements ISkinUpgrade {

	public GenericUpgrade(IInputStreamRetriever resourceLoader) {
	}

	@Override
	public boolean canUpgrade(double version) {
		return version >= 2.0 && version < 2.1;
	}

	@Override
	public double getTargetVersion(double version) {
		return 2.1;
	}

	@Override
	public String upgrade(String spec) throws SkinUpgradeException {
		Document doc = Utils.loadDocFromString(spec);
		if (doc == null || doc.getRootElement() == null) {
			throw new SkinUpgradeException("pf.skin.read.error");
		}
		doc.getRootElement().addAttribute("version", "2.1");
		return doc.asXML();
	}
}
