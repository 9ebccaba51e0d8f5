/*
 * Renders a failure as a dashboard fragment. The fragment holds an id, an info block titled
 * "Error!" when no info is set, a markup section with a script that calls processError with the
 * error code, message and details, and then the FragmentError itself. writeXML and writeDocument
 * both emit this fragment. writeHTML wraps it in a full single-layout page and, unless raw XML is
 * asked for, runs that page through the page or script stylesheet. The error code is the simple
 * class name of the thrown exception, or of an InvalidCredentialsFault found in its chain of root
 * causes.
 */
package com.norbevia.portal.fragment.server.document;

import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.Environment;
import com.norbevia.portal.fragment.meta.FragmentError;
import com.norbevia.portal.fragment.meta.Info;
import com.norbevia.portal.fragment.meta.MetaLocalizedString;
import com.norbevia.portal.fragment.server.DashboardContext;
import com.norbevia.portal.fragment.server.DashboardException;
import com.norbevia.portal.fragment.server.rewriters.IDashboardURLRewriter;
import com.norbevia.portal.fragment.server.rewriters.URLRewriter;
import com.norbevia.portal.utils.EncodingUtils;
import com.norbevia.portal.utils.LocalizableException;
import com.norbevia.portal.utils.LocalizableRuntimeException;
import com.norbevia.portal.utils.MessagesManager;
import com.norbevia.portal.utils.MultiBufferByteArrayOutputStream;
import com.norbevia.portal.utils.MultiBufferOutputStream;
import com.norbevia.portal.utils.exceptions.InvalidCredentialsFault;
import com.norbevia.portal.xml.stream.StaxUtils;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriter;
import com.norbevia.portal.xml.stream.XMLTransactionalStreamWriterImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import jd.xml.util.XmlSource;
import jd.xml.xslt.Stylesheet;
import jd.xml.xslt.XsltResult;

import org.xml.sax.SAXException;

public class ErrorDocument extends DashboardDocument {
	/**
	 * Nulls are passed up for the settings an error has no use for; the throwable, possibly null,
	 * is kept for writeErrorDetails.
	 */
	protected ErrorDocument(DashboardContext context, Environment env, String target, String id, IRestrictedDocument parent, Throwable ex, ServiceLogger logger) {
		super(null, context, env, target, id, parent, null, null, null, logger);
		this.ex = ex;
		
	}

	private Throwable ex;
	
	public void writeXML(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException 
	{
		writeErrorDetails(xsw);
	}

	public void writeDocument(XMLTransactionalStreamWriter xsw) throws DashboardException, XMLStreamException 
	{
		writeErrorDetails(xsw);
	}
	/**
	 * Writes one complete fragment element. The markup section is closed even if script rewriting
	 * fails, so the enclosing XML stays balanced.
	 */
	private void writeErrorDetails(XMLTransactionalStreamWriter xsw) throws XMLStreamException, DashboardException {
		xsw.writeStartElement("fragment");
		StaxUtils.writeTextElement(xsw, "id", getUniqueID());
		// The default info is stored in the field, so later calls reuse it.
		if (info == null) {
			info = new Info();
			MetaLocalizedString value = new MetaLocalizedString();
			value.setString("Error!");
			info.setTitle(value);
		}
		info.write(xsw);
		FragmentError error; 
		if (ex != null) {
			// Follows root causes through localizable wrappers in search of an
			// InvalidCredentialsFault; any other type or a null root cause ends the walk at null,
			// and then the outer exception is reported. For example, a LocalizableException caused
			// by an InvalidCredentialsFault reports the fault, while one caused by an IOException
			// reports the LocalizableException itself.
			Throwable checkException = ex;
			while (checkException != null) {
				if (checkException instanceof InvalidCredentialsFault) {
					break;
				} else if (checkException instanceof LocalizableException) {
					checkException = ((LocalizableException)checkException).getRootCause();			
				} else if (checkException instanceof LocalizableRuntimeException) {
					checkException = ((LocalizableRuntimeException)checkException).getRootCause();			
				} else {
					checkException = null;
				}
			}
			if (checkException == null) {
				checkException = ex;
			}
			
			// For example, com.norbevia.portal.utils.exceptions.InvalidCredentialsFault becomes
			// InvalidCredentialsFault and then invalidCredentials. A class with no package keeps
			// its whole name.
			String errorCode = checkException.getClass().getName();
			int index = errorCode.lastIndexOf('.');
			if (index != -1) {
				errorCode = errorCode.substring(index + 1);
			}
			if ("InvalidCredentialsFault".equals(errorCode)) {
				errorCode = "invalidCredentials";
			}
			
			String message = checkException.getMessage(); 
			// A null or empty message falls back to the error code, so this branch never sends an
			// empty message.
			if (message == null || "".equals(message)) {
				message = errorCode;
			}
			
			StringWriter sw = new StringWriter(); 
			// Stack traces are added only for clients with the canReceiveDetailedErrors
			// capability; otherwise the details are an empty string.
			if (env.hasCapabilities("canReceiveDetailedErrors")) { 
				PrintWriter pw = new PrintWriterEx(sw);  
				checkException.printStackTrace(pw);
				// A DashboardException's own root cause is printed after its trace, under a Root
				// Cause heading.
				if (checkException instanceof DashboardException) {
					Throwable rootCause = ((DashboardException)checkException).getRootCause();
					if (rootCause != null) {
						pw.println("\nRoot Cause:");
						rootCause.printStackTrace(pw);		
					}
				}
			}		
			error = new FragmentError(errorCode, message, sw.toString());
		} else {
			// With no throwable, the code and details are null and the message is the localized
			// execution-failed text in the product locale.
			error = new FragmentError(null, MessagesManager.getInstance().getMessage(env.getProductLocale(), "pf.fragment.server.executionfailed"), null);
		}

		// build the error script in a temp buffer
		StringBuffer script = new StringBuffer();
		buildControllerErrorScript(script, error, env);
		
		// rewrite the controller script
		IDashboardURLRewriter documentHandler =
			((IDocumentFactory)env.getProperty("FragmentDocumentFactory")).createDashboardRewriter(getUniqueID(), env);
		URLRewriter controllerScriptHandler = new URLRewriter(documentHandler);
		// openElements counts which of markup and markupString are open, so the catch closes
		// exactly those and the closing fragment element below still matches.
		int openElements = 0;
		try {
			xsw.writeStartElement("markup");
			openElements++;
			xsw.writeStartElement("markupString");
			openElements++;
			
			rewriteFragmentMarkup(xsw, script.toString().toCharArray(), controllerScriptHandler, documentHandler, null);

			xsw.writeEndElement();
			openElements--;
			
			xsw.writeEndElement();
			openElements--;
		} catch (Throwable t) {
			if (logger != null) logger.error("exception when writing error script!", t);
			while (openElements > 0) {
				openElements--;
				xsw.writeEndElement();
			}
		} finally {
			// Controller scripts are flushed whether or not rewriting succeeded.
			flushControllerScripts(xsw, documentHandler, null);
		}

		error.write(xsw);
		xsw.writeEndElement();
	}
	/**
	 * Appends a script block that, once the page loads, calls _THIS_.processError with the
	 * JavaScript-encoded code, message and details. secureLogDetails is called on the error before
	 * any of its fields are read.
	 */
	static void buildControllerErrorScript(StringBuffer script, FragmentError error, Environment env) {
		error.secureLogDetails(env);
		script.append("<script type=\"text/javascript\">\n_THIS_.setOnloadHandler(function(){_THIS_.processError(\"")
		.append(EncodingUtils.javascriptencode(error.getCode()))
		.append("\", \"")
		.append(EncodingUtils.javascriptencode(error.getMessage()))
		.append("\", \"")
		.append(EncodingUtils.javascriptencode(error.getDetails()))
		.append("\");});\n</script>\n");
	}
	/**
	 * println writes only '\n', so stack traces printed through this writer use that line break
	 * whatever the platform line separator is.
	 */
	public class PrintWriterEx extends PrintWriter
	{
		public PrintWriterEx(Writer out) { super(out); }
		public void println() { super.print('\n'); }
	}

	/**
	 * Writes a standalone error page. With xmlOnly the intermediate XML goes straight to out;
	 * otherwise it is buffered in memory and transformed with the stylesheet chosen by
	 * onLoadMethod. Stylesheet and transform failures are only logged, so out may then hold
	 * nothing or only partial markup.
	 */
	public void writeHTML(MultiBufferOutputStream out, boolean xmlOnly, String onLoadMethod) throws DashboardException, XMLStreamException {
		includeControllerCode = true;
		MultiBufferByteArrayOutputStream xmlOut;
		XMLTransactionalStreamWriter xswdoc;
		if (xmlOnly) {
			xmlOut = null;
			xswdoc = new XMLTransactionalStreamWriterImpl(out);
		} else {
			xmlOut = new MultiBufferByteArrayOutputStream(4096);
			xswdoc = new XMLTransactionalStreamWriterImpl(xmlOut);
		}
		// These are fixed ids for the single page and its only fragment; the page id Page0000
		// written below is the start of this fragment id.
		id = "Page0000Frag0000";

		xswdoc.writeStartDocument();
		xswdoc.writeStartElement("root");
		PageHelpers.writeGlobalSettings(xswdoc, env, true);
		PageHelpers.writeUserInfo(xswdoc, env);
		StaxUtils.writeTextElement(xswdoc, "id", "Page0000");
		StaxUtils.writeTextElement(xswdoc, "path", getTarget());
		
		writeSingleLayout(xswdoc);
		// The error fragment sits inside the page root, between the layout and the application
		// blocks.
		writeErrorDetails(xswdoc);
		PageHelpers.writeApplication(xswdoc, context, env, this);
		xswdoc.writeEndElement();
		xswdoc.writeEndDocument();
		xswdoc.flush();
		
		if (xmlOut != null) {
			
			// -------------------------------------------------------------------
			// Transform the intermediary xml page into the final output markup
			// -------------------------------------------------------------------
			
			
			InputStream inputStream = xmlOut.toStream();
			
			XmlSource source = new XmlSource("", inputStream, true);
			XsltResult result = new XsltResult("", out, false);
			
			try {
				// SCRIPT_XSLT for script embedding, PAGE_XSLT otherwise
				Stylesheet stylesheet = context.setupStylesheet("script".equals(onLoadMethod) ? DashboardContext.SCRIPT_XSLT : DashboardContext.PAGE_XSLT, env);
				stylesheet.transform(source, result);
			} catch (LocalizableException e) {
				if ((logger != null) && logger.isErrorEnabled()) logger.error("could not parse the stylesheet", e);
			} catch (SAXException e) {
				if ((logger != null) && logger.isErrorEnabled()) logger.error("encountered a SAX exception", e);
			} catch (IOException e) {
				if ((logger != null) && logger.isErrorEnabled()) logger.error("encountered an IO exception", e);
			}
		}
	}
}
