// Stand-in for the maker's XTS output constants (not available): names of the output elements the engine writes.
package com.norbevia.xts.output;

public interface XTSConstants
{
    String ELEM_NM_PART = "part";
    String ELEM_NM_ENTITYBODY = "entityBody";
}
