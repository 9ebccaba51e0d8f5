/*
 * Plugin contract: the producer instantiates it, calls execute, and logs success.
 */
package com.norbevia.portal.fragment.autoregistration;

import com.norbevia.portal.common.logging.ServiceLogger;

public interface IAutoRegistrationPlugin
{
    public abstract boolean execute(ServiceLogger logger);
}
