/*
 * Sends one batched content-manager request of five queries and turns the replies into a single
 * pipe-separated session string of name:value entries. executeImpl adds the queries in a fixed
 * order, and handleResponseImpl reads the query results back by position, so the two orders must
 * stay in step. The built string is stored in sessionValue and returned by getSessionValue.
 */
package com.norbevia.portal.fragment.service;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerMultipleQueryCommand;
import com.norbevia.portal.utils.EncodingUtils;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

class ContentManagerQuerySession extends ContentManagerMultipleQueryCommand {

	private String sessionValue;

	private String contentLocale;
	
	/**
	 * The locale is not used in any query; it is copied unchanged into the cl entry of the session
	 * string.
	 */
	public ContentManagerQuerySession(String contentLocale) {
		super(null);
		this.contentLocale = contentLocale;
	}

	protected void executeImpl(Element bodyElement) throws CommandExecutionException {
		// The order of these calls fixes the order of the queryResult nodes that
		// handleResponseImpl reads by index 0 to 4.
		Element requests = createRequestsElement(bodyElement);
		addPublicFolderQuery(requests);
		addMyFolderQuery(requests);
		addUserPreferencesQuery(requests);
		addUserCapabilitiesQuery(requests);
		addNamespacesQuery(requests);
	}

	private void addPublicFolderQuery(Element requests) {
		String queryObjectName = "/content";
		String[] queryProperties = {"defaultName", "storeID", };
		addQueryElement(requests, queryObjectName, queryProperties);
	}

	private void addMyFolderQuery(Element requests) {
		String queryObjectName = "~/folder";
		String[] queryProperties = {"defaultName", "storeID", "searchPath", };
		addQueryElement(requests, queryObjectName, queryProperties);
	}
	
	private void addUserPreferencesQuery(Element requests) {
		String queryObjectName = "~";
		String[] queryProperties = {"portalPages", "options", "searchPath", "defaultName", "permissions", };
		addQueryElement(requests, queryObjectName, queryProperties);
	}
	
	private void addUserCapabilitiesQuery(Element requests) {
		String queryObjectName = "~~";
		String[] queryProperties = {"userCapabilities", "identity", };
		addQueryElement(requests, queryObjectName, queryProperties);
	}
	
	private void addNamespacesQuery(Element requests) {
		// Selects namespace entries under /directory on which the user holds at least one of the
		// five listed permissions.
		String queryObjectName = "/directory/*[@objectClass='namespace'][permission(\"read\") or permission(\"write\") or permission(\"execute\") or permission(\"traverse\") or permission(\"setPolicy\")]";
		String[] queryProperties = {"defaultName", "permissions", "active", };
		addQueryElement(requests, queryObjectName, queryProperties);
	}
	
	
	
	protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
		// The descendant search covers the whole body, and at least five queryResult nodes are
		// needed, or List.get throws IndexOutOfBoundsException.
		List results = bodyElement.selectNodes("//queryResult");
		Element content = getElement((Element)results.get(0), "item");
		Element myfolder = getElement((Element)results.get(1), "item");
		Element account = getElement((Element)results.get(2), "item");
		Element session = getElement((Element)results.get(3), "item");
		// Unlike the first four results, which keep only their first item, the namespace result is
		// kept whole because isLogonEnabled walks every item in it.
		Element namespaces = (Element)results.get(4);
		
		StringBuffer sb = new StringBuffer();
		
		// Each addValue call appends one entry, so the entries appear in the string in exactly
		// this call order.
		addValue(sb, "s_cc", "");
		addValue(sb, "s_ms", "");
		addValue(sb, "s_conf", "na");
		addValue(sb, "s_sch", "td");
		addValue(sb, "s_hd", "sa");
		addValue(sb, "s_serv", "na");
		addValue(sb, "s_disp", "na");
		addValue(sb, "s_set", "");
		addValue(sb, "s_dep", "na");
		addValue(sb, "s_dir", "na");
		addValue(sb, "s_sms", "dd");
		addValue(sb, "s_ct", "sa");
		addValue(sb, "s_cs", "sa");
		addValue(sb, "s_so", "sa");
		addValue(sb, "e_hp", getElementValueText(account, "searchPath"));
		addValue(sb, "e_proot", getElementValueText(content, "defaultName"));
		addValue(sb, "prootid", getElementValueText(content, "storeID"));
		addValue(sb, "e_mroot", getElementValueText(myfolder, "defaultName"));
		addValue(sb, "mrootid", getElementValueText(myfolder, "storeID"));
		addValue(sb, "e_mrootpath", getElementValueText(myfolder, "searchPath"));
		addValue(sb, "e_user", getElementValueText(account, "defaultName"));
		addValue(sb, "cl", contentLocale);
		// Follows account, portalPages, value, first item, storeID; because getElement passes null
		// through, a missing link anywhere in the chain gives an empty value rather than an
		// exception.
		addValue(sb, "dcid", getElementValueText(getElement(getElement(getElement(account, "portalPages"), "value"), "item"), "storeID"));
		addValue(sb, "show_logon", isLogonEnabled(namespaces));
		addValue(sb, "ucap", generateUserCapabilities(session));
		addValue(sb, "uig", generateUIControlGroup(session));
		addValue(sb, "ui", "");
		// Gives "true" only when the account's permissions list holds the exact text write.
		addValue(sb, "write", String.valueOf(arrayContainsText(getElement(account, "permissions"), "write")));
		addValue(sb, "eom", "0");
		
		sessionValue = sb.toString();
	}
	
	/**
	 * Null-tolerant lookup of the first child with this name, so lookups can be chained without
	 * checks.
	 */
	private static Element getElement(Element element, String name) {
		if (element != null) {
			return element.element(name);
		}
		return null;
	}
	
	/**
	 * Gives "" when the element or the named child is absent.
	 */
	private static String getElementValueText(Element element, String name) {
		if (element != null) {
			Element child = element.element(name);
			if (child != null) {
				return child.elementText("value");
			}
		}
		return "";
	}
	
	/**
	 * The first entry gets no leading separator: an empty buffer plus s_cc gives "s_cc:", and the
	 * next call adds "|s_ms:". Only names starting with e_ are URL-encoded and mangled; other
	 * values are appended as they are.
	 */
	private static void addValue(StringBuffer sb, String name, String value) {
		if (sb.length() > 0) {
			sb.append('|');
		}
		sb.append(name).append(':');
		if (name.startsWith("e_")) {
			mangle(sb, EncodingUtils.urlencode(value, "UTF-8", false));
		} else {
			sb.append(value);
		}
	}
	
	/**
	 * Turns each % into * and each * into **, so "My%20Folder" becomes "My*20Folder" and "a*b"
	 * becomes "a**b".
	 */
	private static void mangle(StringBuffer sb, String src) {
		int l = src.length();
		for (int i = 0; i < l; i++) {
			char c = src.charAt(i);
			switch (c) {
			case '%':
				sb.append('*');
				break;
			case '*':
				sb.append('*').append('*');
				break;
			default:
				sb.append(c);
			}
		}
	}
	
	/**
	 * Counts active namespaces and namespaces with traverse permission separately; with 2 active
	 * and 1 traverse the result is "true", with 2 and 2 it is "false", and with no items it is
	 * "false".
	 */
	private static String isLogonEnabled(Element namespaces) {
		Iterator it = namespaces.elementIterator("item");
		int countActive = 0;
		int countTraverse = 0;
		while (it.hasNext()) {
			Element item = (Element)it.next();
			if ("true".equals(getElementValueText(item, "active"))) {
				countActive++;
			}
			if ((arrayContainsText(getElement(item, "permissions"), "traverse"))) {
				countTraverse++;
			}
		}
		return String.valueOf(countActive > countTraverse);
	}
	
	/**
	 * Walks the capabilities table in order and appends the first letter of the code for each
	 * capability the user holds; both file-management entries map to m, so holding both yields
	 * "mm".
	 */
	private static String generateUserCapabilities(Element session) {
		StringBuffer sb = new StringBuffer();
		Element userCapabilities = getElement(session, "userCapabilities");
		if (userCapabilities != null) {
			for (int i = 0; i < capabilities.length; i++) {
				if (arrayContainsText(userCapabilities, capabilities[i][0])) {
					sb.append(capabilities[i][1].charAt(0));
				}
			}
		}
		return sb.toString();
	}
	
	private static String generateUIControlGroup(Element session) {
		Element identity = getElement(session, "identity");
		return "";
	}
	
	/**
	 * Matches item texts exactly and returns on the first match; a null element gives false, but a
	 * non-null element must have a value child.
	 */
	private static boolean arrayContainsText(Element element, String text) {
		if (element != null) {
			Element value = element.element("value");
			Iterator it = value.elementIterator("item");
			while (it.hasNext()) {
				Element item = (Element)it.next(); 
				if (text.equals(item.getText())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Holds null until handleResponseImpl has built the string.
	 */
	public String getSessionValue() {
		return sessionValue;
	}
	
	/**
	 * Each row pairs a capability name with a one-letter code; the row order sets the letter order
	 * in the ucap entry.
	 */
	static String[][] capabilities = {
		{"canUseAdministrationPortal", "a"},
		{"canUseReportStudio", "r"},
		{"canUseReportStudioFileManagement", "m"},
		{"canUseQueryStudio", "q"},
		{"canUseQueryStudioFileManagement", "m"},
		{"canUseDirectoryTool", "b"},
		{"canUseCapabilitiesTool", "c"},
		{"canUseContentStoreTool", "d"},
		{"canUseServerAdministrationTool", "e"},
		{"canUsePortalAdministrationTool", "f"},
		{"canUseAnalysisStudio", "g"},
		{"canUseEventStudio", "h"},
		{"canUseSpecifications", "j"},
		{"canUseScheduling", "l"},
		{"canUseSchedulingPriority", "F"},
		{"canUseMetricStudio", "n"},
		{"canUseMetricsManagerAdministration", "o"},
		{"canUseNorbeviaViewerRunWithOptions", "s"},
		{"canUsePlanningAdministration", "t"},
		{"canUsePlanningContributor", "u"},
		{"canUseNorbeviaViewer", "v"},
		{"canUseControllerStudio", "w"},
		{"canUseNorbeviaViewerSelection", "x"},
		{"canUseNorbeviaViewerToolbar", "y"},
		{"canUseNorbeviaViewerContextMenu", "z"},
		{"canUseConditionalSubscriptions", "A"},
		{"canUseIndexSearch", "I"},
	};
	
}
