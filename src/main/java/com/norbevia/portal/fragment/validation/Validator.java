/*
 * Builds a validator document for one target string, then compiles it and uses it to sign, unsign
 * and verify request parameters. The document comes from one of four sources: a stored namespace,
 * supplied XML text, a compiled blob, or XML streamed into an in-memory buffer. For streamed XML,
 * loadFromNamespace must run first because it creates the writer that the read and add methods
 * fill. compile() runs lazily: while the compile field is null it closes and reparses the streamed
 * XML, compiles it and stores both the compiled text and the client JavaScript. A failed compile
 * sets docError, after which the public entry points return early instead of retrying.
 */
package com.norbevia.portal.fragment.validation;

import com.norbevia.cps.common.io.CharArrayReaderWriter;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLStreamFactory;
import com.norbevia.validator.api.Document;
import com.norbevia.validator.api.IParameterUpdater;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.ValidatorFactory;
import com.norbevia.validator.api.VerifyException;
import com.norbevia.validator.api.VerifySession;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Validator
{
	/**
	 * VALIDATOR_BASE is imported into every generated document under the prefix "fragment".
	 * VALIDATOR_PAGE makes writeStartDocument copy the static page document instead.
	 */
	public static final String VALIDATOR_BASE = "urn:norbevia:fragments:validator";
    public static final String VALIDATOR_PAGE = "urn:norbevia:fragments:validator:page";
    
    /**
     * Passing VALIDATOR_BYPASS as the namespace turns bypass on. A compiled blob carries the same
     * state as user property USER_PROP_BYPASS_FLAG with the value "true".
     */
    public static final String VALIDATOR_BYPASS = "urn:norbevia:fragments:validator:bypass";
	public static final String USER_PROP_BYPASS_FLAG = "user_prop_bypass";
    
	/**
	 * Joins the encoded target to the compiled text in getCompiledString. loadFromValidationBlob
	 * drops everything up to and including its first occurrence.
	 */
	public static final String VALIDATOR_BLOB_TARGET_SEP = "|";
	
	private static final String VALIDATOR_NAMESPACE_URI = "http://developer.norbevia.com/schemas/validator/1/";
	private static final String VALIDATOR_NAMESPACE_PREFIX = "val";

	private ValidatorFactory factory;
	private String target;
	/**
	 * Holds the compiled form of doc. While it is null, compile() rebuilds; once it is set,
	 * compile() returns it unchanged.
	 */
	private String compile = null;
	private String clientValidationData = null;
	/**
	 * Exists only when loadFromNamespace found no stored document, so the methods that stream into
	 * it depend on that path.
	 */
	private XMLStreamWriter xsw = null;
	private String validatorXML_buf = null;
	private CharArrayReaderWriter validatorXML_rw = null;
	/**
	 * Starts true, meaning no root element is left open. Only the generated path of
	 * writeStartDocument clears it, so writeEndDocument closes the root exactly once.
	 */
	private boolean bWriteEndDocumentSeen = true;
	private boolean bypass = false;
	private Document doc = null;
	/**
	 * Once set, compile() returns "" and sign, unsign and verify return early without touching
	 * doc.
	 */
	private boolean docError = false;
	private ValidationManager validationManager;

	
	public Validator(ValidationManager validationManager, ValidatorFactory factory, String target) throws DashboardException
	{
		try
		{
			this.factory = factory;
			this.validationManager = validationManager;
			this.target = target;
			this.doc = factory.createDocument();
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.compilegeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.compilegeneralerror", exc);
		}
	}
	
	/**
	 * When a stored document loads for the namespace, no buffer or writer is created, and
	 * compile() compiles the loaded doc directly.
	 */
	public void loadFromNamespace(Environment env, String namespace) throws DashboardException
	{
		try
		{
			bypass = VALIDATOR_BYPASS.equals(namespace);
			if (bypass)
			{	// To bypass validation address do not set the namespace
				// to the validator and force the validator document to be rebuilt. 
				namespace = null;
			}
			
			// try loading the validation document for the namespace
			if ((namespace != null) && doc.loadFromNamespace(namespace))
			{	// Document has been loaded 
			}
			else
			{
				validatorXML_rw = new CharArrayReaderWriter(4096);
				xsw = XMLStreamFactory.createXMLStreamWriter(validatorXML_rw);
				// Either copies the static page XML into the buffer or opens a generated root
				// element that stays open for later parameter blocks.
				writeStartDocument(env,namespace);

			}
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.compilegeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.compilegeneralerror", exc);
		}
	}
	
	/**
	 * Works like loadFromNamespace, except that the fallback is the supplied XML text rather than
	 * a streamed buffer, so compile() has nothing to close or reparse.
	 */
	public void loadFromValidationXML(Environment env, String namespace, String validationXML) throws DashboardException
	{
		try
		{
			bypass = VALIDATOR_BYPASS.equals(namespace);
			if (bypass)
			{	// To bypass validation address do not set the namespace
				// to the validator and force the validator document to be rebuilt. 
				namespace = null;
			}
			
			// try loading the validation document for the namespace
			if ((namespace != null) && doc.loadFromNamespace(namespace))
			{	// Document has been loaded 
			}
			else
				doc.loadFromXML(new StringReader(validationXML));
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.compilegeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.compilegeneralerror", exc);
		}
	}
	
	/**
	 * For example, "abc|xyz" loads "xyz", while a blob without "|" loads whole. Setting compile
	 * means compile() returns this text without recompiling, and bypass is recovered from the
	 * stored user property.
	 */
	public void loadFromValidationBlob(Environment env, String validatorBlob)  throws DashboardException
	{
		try
		{
			int idx = validatorBlob.indexOf(VALIDATOR_BLOB_TARGET_SEP);
			if (idx != -1)
				validatorBlob = validatorBlob.substring(idx+VALIDATOR_BLOB_TARGET_SEP.length(), validatorBlob.length());
			doc.loadFromCompile(validatorBlob,target);
			this.compile = validatorBlob;
			bypass = "true".equals(doc.getUserProperty(USER_PROP_BYPASS_FLAG));
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.compilegeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.compilegeneralerror", exc);
		}
	}
	
	/**
	 * Compiles at once, so a later compile() returns the stored text and does not generate client
	 * JavaScript.
	 */
	public void loadFromXML(String validatorXML) throws DashboardException
	{
		try
		{
			doc.loadFromXML(new StringReader(validatorXML));
			this.compile = doc.compile(target);
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.compilegeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.compilegeneralerror", exc);
		}
	}
	
	/**
	 * validatorXML_buf is set only when compile() reparses a streamed buffer. On other paths, or
	 * when validation is disabled, this returns null.
	 */
	public String getValidatorXML() throws DashboardException
	{
		if (validatorXML_buf == null)
			compile();
		return validatorXML_buf;
	}

	
	/**
	 * Returns "" when validation is disabled or an earlier compile failed, so callers cannot tell
	 * those cases from an empty compile.
	 */
	public String compile() throws DashboardException
	{
		if (!validationManager.isValidationEnabled())
			return "";
		if (docError)
			return "";
		
		try
		{
			if (compile == null)
			{
		        // The root element has to be closed and flushed before the buffer is read, or the
		        // reparsed XML would be incomplete. It does nothing for static or already-closed
		        // documents.
		        writeEndDocument();
		        
				if (validatorXML_rw != null)
				{
					// cache the generated validator xml
					validatorXML_buf = validatorXML_rw.toString();
					// re-parse the validator xml
					doc.loadFromXML(validatorXML_rw.convert());
				}
				// The flag is set before compiling so it is embedded in the compiled text and
				// loadFromValidationBlob can restore bypass.
				if (bypass)
					doc.setUserProperty(USER_PROP_BYPASS_FLAG,"true");
				compile = doc.compile(target);
				clientValidationData = doc.asJavaScript();
			}
			return compile;
		}
		catch (ValidatorException ve)
		{
			// Marks the document as bad so later calls return "" instead of compiling again.
			docError = true;
			String explain = "\n" + ve.getMessage();
			explain += "\nValidation document=";
			if (validatorXML_rw != null)
			{
	            // Appends the raw buffered XML to the log message to show which generated document
	            // failed.
	            explain += new String(validatorXML_rw.getBuf(), 0, validatorXML_rw.getBufSize());
			}
	        validationManager.log("pf.fragment.validation.compilefailed" + explain, ve);
			throw new DashboardException("pf.fragment.validation.compilefailed", ve);
		}
		catch (Exception exc)
		{
			docError = true;
			validationManager.log("pf.fragment.validation.compilegeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.compilegeneralerror", exc);
		}
	}
	
	public String getCompiledString() throws DashboardException
	{
		try
		{
			// Produces "<encoded target>|<compiled>", the form that loadFromValidationBlob accepts
			// by discarding the prefix. getBytes uses the platform default charset.
			return EncodingUtils.web64encode(target.getBytes(), true) + VALIDATOR_BLOB_TARGET_SEP + compile();
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.compileconversionfailed", exc);
			throw new DashboardException("pf.fragment.validation.compileconversionfailed", exc);
		}
	}
	
	/**
	 * Null until compile() itself compiles doc; a load from blob or from XML leaves it null.
	 */
	public String getClientValidationData()
	{
		return (clientValidationData != null) ? clientValidationData : null;
	}
	
	/**
	 * Compiles first so that doc is loaded, then hands the wrapped parameters to a fresh verify
	 * session's prepare. Unlike compile(), a failure here does not set docError.
	 */
	private void sign(HashMapParameterReader inParams) throws DashboardException
	{
		try
		{
			if (!validationManager.isValidationEnabled())
				return;
			if (docError)
				return;

			compile();

			VerifySession vs = factory.createVerifySession(doc);
			vs.prepare(inParams);
		}
		catch (ValidatorException ve)
		{
			String explain = "\n" + ve.getMessage();
			explain += "\nValidation document=";
			if (validatorXML_rw != null)
			{
	            explain += new String(validatorXML_rw.getBuf(), 0, validatorXML_rw.getBufSize());
			}
	        validationManager.log("pf.fragment.validation.signerror" + explain, ve);
			throw new DashboardException("pf.fragment.validation.signerror", ve);
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.signgeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.signgeneralerror", exc);
		}
	}
	
	public void sign(Parameters inParams) throws DashboardException
	{
		// The "sign::" label plus target names this reader; unsign and verify use their own
		// prefixes.
		HashMapParameterReader hmpr = new HashMapParameterReader("sign::" + target);
		hmpr.add(inParams);
		sign(hmpr);
	}
	
	/**
	 * Returns whatever value is stored under name after signing, which lets the caller see any
	 * change prepare made to the single parameter.
	 */
	public String sign(String name, String value) throws DashboardException
	{
		Parameters inParams = new Parameters();
		inParams.add(name,value);
		
		sign(inParams);
		
		return inParams.getValue(name);
	}
	
	/**
	 * Returns the value unchanged when validation is disabled or the document failed. Otherwise it
	 * verifies a one-entry parameter set and returns the value then stored under name.
	 */
	public String unsign(String name, String value) throws DashboardException
	{
		try
		{
			if (!validationManager.isValidationEnabled())
				return value;
			if (docError)
				return value;
			
			Parameters inParams = new Parameters();
			inParams.add(name,value);
			
			compile();
		            
			IParameterUpdater input_data = new HashMapParameterReader("unsign::" + target);
			((HashMapParameterReader)input_data).add(inParams);
			
			VerifySession vs = factory.createVerifySession(doc);
			// Sets unconditionally the same session flag that verify sets only for
			// ignoreUnknownParams or bypass.
			vs.put(0, true);
	        vs.verify(input_data);
	        
	        return inParams.getValue(name);
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.unsignerror", exc);
			throw new DashboardException("pf.fragment.validation.unsignerror", exc);
		}
	}
	
	/**
	 * Returns silently when validation is disabled or the document failed, so an unverified
	 * request passes in those states.
	 */
	public void verify(Environment env, Parameters parameters, boolean ignoreUnknownParams) throws DashboardException
	{
		if (!validationManager.isValidationEnabled())
			return;
		if (docError)
			return;
		
		try
		{
			compile();
	        
			IParameterUpdater input_data = new HashMapParameterReader("verify::" + target);
			((HashMapParameterReader)input_data).add(parameters);
			
			VerifySession vs = factory.createVerifySession(doc);
			// Either the caller's choice or bypass mode sets this flag before verification.
			if (ignoreUnknownParams || bypass)
			{
				vs.put(0, true);
			}
	        vs.verify(input_data);
		}
		catch (VerifyException ve)
		{
			// Verification failures log both the failure details and the validator details
			// reported by the exception.
			String explain = "\n[failure details]" + ve.getFailureDetails() + "\n[validator details]"  + ve.getValidatorDetails();
	        validationManager.log("pf.fragment.validation.verifyfailed" + explain, ve);
			throw new DashboardException("pf.fragment.validation.verifyfailed", ve);
		}
		catch (ValidatorException ve)
		{
			String explain = "\n" + ve.getMessage();
	        validationManager.log("pf.fragment.validation.verifyerror" + explain, ve);
			throw new DashboardException("pf.fragment.validation.verifyerror", ve);
		}
		catch (Exception exc)
		{
			validationManager.log("pf.fragment.validation.verifygeneralerror", exc);
			throw new DashboardException("pf.fragment.validation.verifygeneralerror", exc);
		}
	}
	
	private void writeStartDocument(Environment env, String namespace) throws XMLStreamException,DashboardException
	{
		// The static page path leaves bWriteEndDocumentSeen true, so compile() writes no closing
		// tags for it.
		if ((namespace != null) && VALIDATOR_PAGE.equals(namespace))
		{
		    writeStaticDocument(namespace);
		}
		else
		{
			// The application validator is looked up by the environment's "application" property.
			// When none is registered, its namespace declaration and import are both left out.
			ApplicationValidator av = (ApplicationValidator)validationManager.getApplicationValidators().get(env.getProperty("application"));
			
		    xsw.writeStartDocument();	
		    xsw.writeStartElement("validator");
		    xsw.writeAttribute("version", "1.0");
		    // The default namespace and the "val" prefix are bound to the same URI, so streamed
		    // blocks can write validator elements with or without the prefix.
		    xsw.writeDefaultNamespace(VALIDATOR_NAMESPACE_URI);
		    xsw.writeNamespace(VALIDATOR_NAMESPACE_PREFIX, VALIDATOR_NAMESPACE_URI);
		    xsw.writeNamespace("fragment", VALIDATOR_BASE);
		    
		    if (av != null)
		    	xsw.writeNamespace(av.getNamespaceAlias(), av.getNamespace());
			
			// The root stays open for parameter blocks, and writeEndDocument later closes it.
			bWriteEndDocumentSeen = false;
			
			// Still on the root start tag, this attribute has to be written before any child
			// element.
			if (namespace != null)
			{
				xsw.writeAttribute("namespace", namespace);
			}
			
			if (av != null)
			{
				xsw.writeStartElement("import");
				xsw.writeAttribute("parameter", "true");
				xsw.writeAttribute("namespace", av.getNamespace());
				xsw.writeEndElement();
			}
			
			// Every generated document imports VALIDATOR_BASE as a parameter import, after the
			// application import if there is one.
			xsw.writeStartElement("import");
			xsw.writeAttribute("parameter", "true");
			xsw.writeAttribute("namespace", VALIDATOR_BASE);
			xsw.writeEndElement();
		}
	}
	
	/**
	 * The flag makes repeated calls harmless. The flush pushes the writer's pending output into
	 * validatorXML_rw before compile() reads it.
	 */
	private void writeEndDocument() throws XMLStreamException
	{
	    if (bWriteEndDocumentSeen)
	    	return;
	    
	    bWriteEndDocumentSeen = true;
	    
	    xsw.writeEndElement();
	    xsw.writeEndDocument();
	    xsw.flush();
	}

	/**
	 * Copies the page document, resolved through ImportResolver for the namespace, into the buffer
	 * in 4096-char chunks. A null reader is reported as filereaderror.
	 */
	private void writeStaticDocument(String namespace) throws DashboardException
	{
		ImportResolver ir = new ImportResolver(VALIDATOR_PAGE, "/validation/page-validator.xml", validationManager.getResourceLoader(), 0);
		Reader reader = ir.xmlDocument(namespace);
		if (reader == null)
			throw new DashboardException("pf.fragment.validation.filereaderror");		
		try
		{
			int iRead;
			char[] buf = new char[4096];
			iRead = reader.read(buf, 0, buf.length);
			while (iRead != -1)
			{
				validatorXML_rw.write(buf, 0, iRead);
				iRead = reader.read(buf, 0, buf.length);
			} 
	
			validatorXML_rw.flush();
			reader.close();
		}
		catch (Throwable thw)
		{
			throw new DashboardException("pf.fragment.validation.filereaderror", thw);
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception exc)
			{
			}
		}
	}
	
	/**
	 * In bypass mode the block is skipped. Otherwise its children go straight into the open root
	 * element.
	 */
	public void readValidatorParam(XMLStreamReader reader) throws XMLStreamException
	{
		if (bypass)
		{	// when bypassing just skip past the validation block.
			StaxUtils.moveToNextSibling(reader);
		}
		else
		{	// Copy all of the xml from the fragment/block directly into the validator document.
			StaxUtils.copyChildren(reader, xsw);
		}
	}	
	
	/**
	 * Example cases: not in bypass with a block present copies the block; in bypass with an int
	 * type the block is skipped and a string rule is written; with no block and type "long", a
	 * long rule is written.
	 */
	public void addValidatorForProperty(String name, QName dataType, XMLStreamReader validateParamReader) throws XMLStreamException
	{
		if ((bypass == false) && (validateParamReader != null))
		{
			// read validation block into the validator document
			readValidateParams(validateParamReader);
		}
		else 
		{
			if (bypass)
			{	// when bypass don't use the datatype.
				dataType = null;
			}
			if (validateParamReader != null)
			{	// skip the validateParams block.
				StaxUtils.moveToNextSibling(validateParamReader);
			}
			// auto generate validation based on the parameter datatype.
			addValidateAnyRule(name, dataType);
		}
	}	
	
	/**
	 * Wraps the reader's children in a parameter element. It carries over only
	 * skipJavaScript="true"; any other value of that attribute, and every other attribute, is
	 * dropped.
	 */
	private void readValidateParams(XMLStreamReader reader) throws XMLStreamException
	{
		// <parameter skipJavaScript="true">
		//     <name>WidgetId</name> <rule>[A-Za-z][\w-]*</rule>
		// </parameter>
		// 
		// <parameter skipJavaScript="true">
		//     <name>WidgetId</name>
		//     <rule><type><string/></type></rule>
		// </parameter>

		xsw.writeStartElement("parameter");
	    
		String value = reader.getAttributeValue("", "skipJavaScript");
		if ("true".equals(value))
			xsw.writeAttribute("skipJavaScript", "true");
		StaxUtils.copyChildren(reader, xsw);

		xsw.writeEndElement();
	}	
	
	/**
	 * Each validate element becomes a parameter block. Any other start element raises the depth
	 * and each end element lowers it, so the enclosing element's end tag takes the depth to -1 and
	 * returns.
	 */
	public void readMarkupValidatorParam(XMLStreamReader reader) throws XMLStreamException
	{
		// check for bypass and just skip this block.
		if (bypass)
		{
			StaxUtils.moveToNextSibling(reader);
			return;
		}

		int currentLevel = 0;
	
		int etype = reader.next();
		while (etype != XMLStreamReader.END_DOCUMENT) 
		{
			switch (etype) 
			{
			    // Only START_ELEMENT and END_ELEMENT are handled; all other events are ignored.
			    case XMLStreamReader.START_ELEMENT:  // StartElement.
				{
					// <markup>
					//    <validate name="ValidFragmentMarkup"  type="html"/>
					// </markup>  

					// We only want top level "validate" elements
					String localName = reader.getLocalName();
					if ("validate".equals(localName))
						readValidateParams(reader);						
					else
						currentLevel++;
	        		break;
	        	}
				case XMLStreamReader.END_ELEMENT:  // EndElement.
				{
					currentLevel--;
					if (currentLevel < 0)
					{
						return;
					}
					break;
				}
			}
			
			etype = reader.next();
		}
	}	
	
	/**
	 * Compiles first so that doc is loaded before it is queried. This still happens when
	 * validation is disabled, because compile() then returns "" without throwing.
	 */
	public boolean isParameter(String name) throws DashboardException
	{
		compile();
		try
		{
			return doc.isParameter(name);
		}
		catch (ValidatorException exc)
		{
			validationManager.log("validator error", exc);
			throw new DashboardException("pf.fragment.server.executionfailed", exc);
		}
	}

	// <parameter skipJavaScript="true">
	//   <name>WidgetId</name>
	//   <rule>
	//     <type>
	//       <hex/>
	//     </type>
	//   </rule>
	// </parameter>
	
	private void addValidateAnyRule(String name, QName dataType) throws XMLStreamException
	{
		// Writes a parameter with skipJavaScript="true" and a single typed rule, declaring the
		// "val" prefix on the element itself so the rule elements resolve inside it.
		xsw.writeStartElement("parameter");
		xsw.writeAttribute("skipJavaScript", "true");
	    xsw.writeNamespace(VALIDATOR_NAMESPACE_PREFIX, VALIDATOR_NAMESPACE_URI);
		
	    xsw.writeStartElement(VALIDATOR_NAMESPACE_PREFIX, "name", VALIDATOR_NAMESPACE_URI);
		xsw.writeCharacters(name);
	    xsw.writeEndElement();
		
	    xsw.writeStartElement(VALIDATOR_NAMESPACE_PREFIX, "rule", VALIDATOR_NAMESPACE_URI);
	    xsw.writeStartElement(VALIDATOR_NAMESPACE_PREFIX, "type", VALIDATOR_NAMESPACE_URI);
    	xsw.writeStartElement(VALIDATOR_NAMESPACE_PREFIX, getValidatorType(dataType), VALIDATOR_NAMESPACE_URI);
	    xsw.writeEndElement();
	    xsw.writeEndElement();
	    xsw.writeEndElement();

	    xsw.writeEndElement();
	}
	
	/**
	 * Keyed by the QName local part. "boolean" maps to "int", and both spellings of unsigned int
	 * map to "unsignedInt".
	 */
	private final static Map VALIDATOR_DATATYPE_MAP = new HashMap();
	static
	{
		VALIDATOR_DATATYPE_MAP.put("int", "int");
		VALIDATOR_DATATYPE_MAP.put("integer", "int");
		VALIDATOR_DATATYPE_MAP.put("boolean", "int");
		
		VALIDATOR_DATATYPE_MAP.put("long", "long");
		VALIDATOR_DATATYPE_MAP.put("unsignedint", "unsignedInt");
		VALIDATOR_DATATYPE_MAP.put("unsignedInt", "unsignedInt");
	}
	
	/**
	 * For example, local part "integer" gives "int", "date" gives "string", and a null type gives
	 * "string".
	 */
	private String getValidatorType(QName dataType)
	{
		if (dataType != null)
		{
			String value = (String)VALIDATOR_DATATYPE_MAP.get(dataType.getLocalPart());
			if (value != null)
				return value;
		}
		return "string";
	}
}
