// Stand-in for the maker's Fault (not available): a SOAP fault a handler answers with, and its response envelope.
package com.norbevia.pogo.pdk;

public class Fault
{
    private final String faultCode;
    private final BIBusEnvelope envelope;

    public Fault(String faultCode, BIBusEnvelope envelope)
    {
        this.faultCode = faultCode;
        this.envelope = envelope;
    }

    /** Read by the host that writes the fault. */
    public String getFaultCode()
    {
        return faultCode;
    }

    public BIBusEnvelope getEnvelope()
    {
        return envelope;
    }
}
