// Stand-in for the maker's validator refusal (not available): a parameter the validator document does not allow.
package com.norbevia.validator.api;

public class VerifyException extends ValidatorException
{
    private final String failureDetails;
    private final String validatorDetails;

    public VerifyException(String failureDetails, String validatorDetails)
    {
        super(failureDetails, null);
        this.failureDetails = failureDetails;
        this.validatorDetails = validatorDetails;
    }

    /** What was refused, e.g. the parameter and why. */
    public String getFailureDetails()
    {
        return failureDetails;
    }

    /** The rule of the validator document the value was checked against. */
    public String getValidatorDetails()
    {
        return validatorDetails;
    }
}
