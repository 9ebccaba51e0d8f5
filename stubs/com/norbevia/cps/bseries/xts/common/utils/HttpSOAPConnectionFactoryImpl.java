// Stand-in for the maker's HTTP SOAP connection factory of the XTS engine (not available). FragmentService loads it
// by name and keeps it as the context property "httpSoapConnectionFactory"; nothing in the tree reads that
// property and the stand-in engine makes no SOAP calls, so it has no members.
package com.norbevia.cps.bseries.xts.common.utils;

public class HttpSOAPConnectionFactoryImpl
{
}
