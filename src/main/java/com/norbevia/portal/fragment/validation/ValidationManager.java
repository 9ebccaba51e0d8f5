package com.norbevia.portal.fragment.validation;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.ResourceLoader;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.validator.api.Document;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.ValidatorFactory;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide validation service: whether validation is on, the validator engine with the
 * namespaces it knows, the application validators, the cache of validators per target and the
 * signing of values that only this server may produce (e.g. producer URLs).
 */
public class ValidationManager
{
	/**
	 * Document of the base namespace every generated validator document imports.
	 */
	private static final String BASE_VALIDATOR_RESOURCE = "/validation/fragment-validator.xml";
	
	/**
	 * The single parameter, signed, of the document used by staticSign and staticUnsign.
	 */
	private static final String STATIC_PARAM = "frag-static";
	private static final String STATIC_VALIDATOR = "<validator><parameter sign=\"true\"><name>" + STATIC_PARAM + "</name></parameter></validator>";
	
	private static final int MAX_CACHED_VALIDATORS = 1000;
	
	private static final ValidationManager instance = new ValidationManager();
	
	private boolean initialized = false;
	private boolean validationEnabled = false;
	private ServiceLogger logger;
	private ResourceLoader resourceLoader;
	private ValidatorFactory factory;
	private Document staticDocument;
	private Map applicationValidators = Collections.synchronizedMap(new HashMap());
	
	/** cache key -> ValidatorCacheEntry, the least recently used dropped first */
	private Map validatorCache = Collections.synchronizedMap(new LinkedHashMap(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			return size() > MAX_CACHED_VALIDATORS;
		}
	});
	
	public static ValidationManager getInstance()
	{
		return instance;
	}
	
	public synchronized boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * @param loader reads the validator documents of the built-in namespaces (SYSTEM loader)
	 */
	public synchronized void initialize(boolean enableValidation, ServiceLogger logger, ResourceLoader loader)
	{
		this.validationEnabled = enableValidation;
		this.logger = logger;
		this.resourceLoader = loader;
		this.factory = new ValidatorFactory();
		factory.addImportResolver(new ImportResolver(Validator.VALIDATOR_BASE, BASE_VALIDATOR_RESOURCE, loader, ResourceLoader.SYSTEM));
		try
		{
			staticDocument = factory.createDocument();
			staticDocument.loadFromXML(new StringReader(STATIC_VALIDATOR));
		}
		catch (ValidatorException e)
		{
			log("pf.fragment.validation.compilegeneralerror", e);
		}
		initialized = true;
	}
	
	public boolean isValidationEnabled()
	{
		return validationEnabled;
	}
	
	public void log(String message, Throwable t)
	{
		if (logger != null && logger.isErrorEnabled())
			logger.error(message, t);
	}
	
	/**
	 * application name -> ApplicationValidator
	 */
	public Map getApplicationValidators()
	{
		return applicationValidators;
	}
	
	public ResourceLoader getResourceLoader()
	{
		return resourceLoader;
	}
	
	/**
	 * Registers the validator of an application; its document, href, is read relative to the
	 * application (APPLICATION loader) when a validator document imports the namespace.
	 */
	public void registerApplicationValidator(String application, String namespace, String namespaceAlias, String href, ResourceLoader loader)
	{
		applicationValidators.put(application, new ApplicationValidator(namespace, namespaceAlias));
		factory.addImportResolver(new ImportResolver(namespace, href, loader, ResourceLoader.APPLICATION));
	}
	
	/**
	 * Signs a value so that staticUnsign gives it back; unchanged while validation is off.
	 */
	public String staticSign(String value) throws DashboardException
	{
		if (!validationEnabled)
			return value;
		Parameters params = new Parameters();
		params.add(STATIC_PARAM, value);
		HashMapParameterReader reader = new HashMapParameterReader("staticSign");
		reader.add(params);
		try
		{
			factory.createVerifySession(staticDocument).prepare(reader);
		}
		catch (ValidatorException e)
		{
			log("pf.fragment.validation.signerror", e);
			throw new DashboardException("pf.fragment.validation.signerror", e);
		}
		return params.getValue(STATIC_PARAM);
	}
	
	/**
	 * The value staticSign signed; a value it did not sign is refused with a DashboardException.
	 * Unchanged while validation is off.
	 */
	public String staticUnsign(String value) throws DashboardException
	{
		if (!validationEnabled)
			return value;
		Parameters params = new Parameters();
		params.add(STATIC_PARAM, value);
		HashMapParameterReader reader = new HashMapParameterReader("staticUnsign");
		reader.add(params);
		try
		{
			factory.createVerifySession(staticDocument).verify(reader);
		}
		catch (ValidatorException e)
		{
			log("pf.fragment.validation.unsignerror", e);
			throw new DashboardException("pf.fragment.validation.unsignerror", e);
		}
		return params.getValue(STATIC_PARAM);
	}
	
	/**
	 * Content-manager pagelets (/pagelet/<id>, see PageReference) are always pages, so the page
	 * validator applies to them without asking the target for its meta.
	 */
	public boolean useDefaultValidation(String target)
	{
		return target.equals("/pagelet") || target.startsWith("/pagelet/") || target.startsWith("/pagelet?");
	}
	
	public Validator createValidatorFromNamespace(Environment env, String namespace, String target) throws DashboardException
	{
		Validator validator = new Validator(this, factory, target);
		validator.loadFromNamespace(env, namespace);
		return validator;
	}
	
	public Validator createValidatorFromValidationBlob(Environment env, String blob, String target) throws DashboardException
	{
		Validator validator = new Validator(this, factory, target);
		validator.loadFromValidationBlob(env, blob);
		return validator;
	}
	
	public Validator createValidatorFromValidatorXML(Environment env, String namespace, String xml, String target) throws DashboardException
	{
		Validator validator = new Validator(this, factory, target);
		validator.loadFromValidationXML(env, namespace, xml);
		return validator;
	}
	
	/**
	 * The target plus its path parameters, which select the content (and so the meta) a target
	 * gives, e.g. "/cm?path=/a".
	 */
	public String buildValidatorCacheKey(String target, Parameters params)
	{
		StringBuffer key = new StringBuffer(String.valueOf(target));
		for (Iterator it = params.iterator(); it.hasNext();)
		{
			Parameters.NameValuePair nvp = (Parameters.NameValuePair)it.next();
			if (nvp.getName().startsWith("path"))
			{
				String[] values = nvp.getValues();
				for (int i = 0; values != null && i < values.length; i++)
					key.append('?').append(nvp.getName()).append('=').append(values[i]);
			}
		}
		return key.toString();
	}
	
	public ValidatorCacheEntry getCachedValidator(String key)
	{
		return (ValidatorCacheEntry)validatorCache.get(key);
	}
	
	public void putCacheValidator(String key, int cacheType, String validatorNS, String validatorXML)
	{
		validatorCache.put(key, new ValidatorCacheEntry(cacheType, validatorNS, validatorXML));
	}
}
