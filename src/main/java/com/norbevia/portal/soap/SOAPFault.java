package com.norbevia.portal.soap;

import com.norbevia.portal.utils.EncodingUtils;

import javax.xml.namespace.QName;

/**
 * A SOAP 1.1 fault, received from or to be sent to a SOAP peer. The detail is kept as raw XML.
 */
public class SOAPFault extends Exception {
    private static final long serialVersionUID = 1L;

    private static final String SOAP_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";

    private QName faultCode;
    private String faultString;
    private String detail;

    public void setFaultCode(QName faultCode) {
        this.faultCode = faultCode;
    }

    public QName getFaultCode() {
        return faultCode;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    public String getFaultString() {
        return faultString;
    }

    /**
     * @param detail XML text: a detail element, or the content to put in one
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return faultString;
    }

    /**
     * The fault as a SOAP 1.1 Fault element; the namespace of a qualified fault code is declared
     * on the faultcode element.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<SOAP-ENV:Fault xmlns:SOAP-ENV=\"").append(SOAP_ENV_URI).append("\">");
        if (faultCode != null) {
            sb.append("<faultcode");
            String code = faultCode.getLocalPart();
            if (faultCode.getNamespaceURI().length() > 0) {
                String prefix = faultCode.getPrefix().length() > 0 ? faultCode.getPrefix() : "ns";
                sb.append(" xmlns:").append(prefix).append("=\"");
                EncodingUtils.xmlEncode(faultCode.getNamespaceURI(), sb);
                sb.append('"');
                code = prefix + ":" + code;
            }
            sb.append('>');
            EncodingUtils.xmlEncode(code, sb);
            sb.append("</faultcode>");
        }
        sb.append("<faultstring>");
        EncodingUtils.xmlEncode(faultString, sb);
        sb.append("</faultstring>");
        if (detail != null) {
            boolean wrapped = detail.matches("(?s)\\s*<detail[\\s/>].*");
            if (!wrapped) {
                sb.append("<detail>");
            }
            sb.append(detail);
            if (!wrapped) {
                sb.append("</detail>");
            }
        }
        sb.append("</SOAP-ENV:Fault>");
        return sb.toString();
    }
}
