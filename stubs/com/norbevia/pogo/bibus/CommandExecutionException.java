// Stand-in for the maker's CommandExecutionException (not available): a bus command failed or was answered with a fault.
package com.norbevia.pogo.bibus;

public class CommandExecutionException extends Exception
{
    public CommandExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
