package com.norbevia.portal.fragment.validation;

import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.validator.api.IImportResolver;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Finds the validator document of one namespace: a resource read through a ResourceLoader.
 */
public class ImportResolver implements IImportResolver
{
	private String namespace;
	private String resourcePath;
	private ResourceLoader loader;
	private int loadMethod;
	
	/**
	 * @param loadMethod one of the ResourceLoader codes, e.g. ResourceLoader.SYSTEM
	 */
	public ImportResolver(String namespace, String resourcePath, ResourceLoader loader, int loadMethod)
	{
		this.namespace = namespace;
		this.resourcePath = resourcePath;
		this.loader = loader;
		this.loadMethod = loadMethod;
	}
	
	/**
	 * The document as UTF-8 text, or null for another namespace or a missing resource.
	 */
	public Reader xmlDocument(String namespace)
	{
		if (!this.namespace.equals(namespace))
			return null;
		InputStream in = loader.getResourceAsStream(loadMethod, resourcePath);
		return (in != null) ? new InputStreamReader(in, StandardCharsets.UTF_8) : null;
	}
}
