// Stand-in for the maker's parameter access interface (not available): the parameters a verify session reads,
// and writes back when it signs or unsigns values.
package com.norbevia.validator.api;

public interface IParameterUpdater
{
    String[] getParameterNames();

    String[] getParameterValues(String name);

    void setParameterValues(String name, String[] values);
}
