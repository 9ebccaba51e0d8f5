// Stand-in for the maker's namespace resolver interface (not available): finds the validator document of a
// namespace, for Document.loadFromNamespace and <import namespace=".."/>.
package com.norbevia.validator.api;

import java.io.Reader;

public interface IImportResolver
{
    /** The validator XML of the namespace, or null when this resolver does not know it. */
    Reader xmlDocument(String namespace);
}
