package com.norbevia.portal.fragment.validation;

/**
 * The validator an application declares in its application.xml: the namespace of its validator
 * document and the prefix generated validator documents bind it to.
 */
public class ApplicationValidator
{
	private String namespace;
	private String namespaceAlias;
	
	public ApplicationValidator(String namespace, String namespaceAlias)
	{
		this.namespace = namespace;
		this.namespaceAlias = namespaceAlias;
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public String getNamespaceAlias()
	{
		return namespaceAlias;
	}
}
