// Stand-in for the maker's validator engine error (not available).
package com.norbevia.validator.api;

public class ValidatorException extends Exception
{
    public ValidatorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
