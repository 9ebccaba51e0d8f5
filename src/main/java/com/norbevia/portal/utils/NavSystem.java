package com.norbevia.portal.utils;

import java.lang.reflect.Method;

/**
 * Reflective bridge to the Nav subsystem; call NavSystem.initialize() to set it up
 * when it is present.
 */
public class NavSystem {
    /**
     * Nav System singleton instance - used to initialize Nav if we can
     */
    private static Object NAV_INSTANCE = null;

    /**
     * Method pointer to the 'getInstance' method for the Nav System class
     */
    private static Method NAV_GET_INSTANCE_METHOD = null;

    /**
     * Method pointer to the 'initialize' method for the Nav system class
     */
    private static Method NAV_INITIALIZE_METHOD = null;

    /**
     * Static initializer for the {@link NavSystem} class.  We use this function to obtain handles to the required
     * methods; any failure is printed to the error stream and leaves the handles unset.
     */
    static {
        Class navSystem;

        try {
            // Looked up by name so there is no compile-time dependency. If the class is absent the
            // exception is printed and every handle stays null.
            navSystem = Class.forName("com.norbevia.cps.bseries.xts.request.nav.NavSystem"); //$NON-NLS-1$
            if (navSystem != null) {
                NAV_GET_INSTANCE_METHOD = navSystem.getMethod("getInstance"); //$NON-NLS-1$
                if (NAV_GET_INSTANCE_METHOD != null) {
                    // Static getInstance is invoked with a null receiver, once, at class load.
                    NAV_INSTANCE = NAV_GET_INSTANCE_METHOD.invoke(null);
                }

                // If getInstance fails, this lookup is skipped, so initialize() later does
                // nothing.
                NAV_INITIALIZE_METHOD = navSystem.getMethod("initialize"); //$NON-NLS-1$

            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public static void initialize() {

        /*
         * If the nav system isn't there this quietly does nothing.
         */
        if (NAV_INITIALIZE_METHOD != null) {
            try {
                // Any failure of the reflective call is rethrown unchecked.
                NAV_INITIALIZE_METHOD.invoke(NAV_INSTANCE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
