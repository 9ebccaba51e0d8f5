/*
 * Creates and checks signed tokens: trust tokens bound to an input and a passport ID, authenticity
 * tokens bound to a user session ID, and base64 HMAC signatures. A single shared instance is built
 * when the class loads, and its constructor sets up the static factory that every method draws its
 * sessions from. When the system property cps.unittest is "true", or setup fails, the factory
 * stays null and each method falls back. Creating then gives null, verifying gives false or an
 * exception, and createBase64HMAC gives the encoding of an empty signature.
 */
package com.norbevia.portal.utils;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.accman.jcam.crypto.UserSessionIDSession;
import com.norbevia.accman.jcam.crypto.xml.GenericTrustedSession;
import com.norbevia.portal.fragment.server.DashboardException;

import java.io.UnsupportedEncodingException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class TrustedSessionHelper {

	private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(TrustedSessionHelper.class.getName());
	private static TrustedSessionHelper instance = new TrustedSessionHelper();
	private static final String CAM_INIT_PARAM = "<initializeDocument><serviceID>CPS</serviceID></initializeDocument>";
	/**
	 * Static and shared by all instances, so constructing any instance outside unit-test mode
	 * replaces it.
	 */
	private static CAMFactory camFactory;

	/**
	 * Constructor
	 */
	protected TrustedSessionHelper() {
		// In unit-test mode nothing is set up and the factory keeps its current value.
		if (!"true".equals(System.getProperty("cps.unittest"))) {
			camFactory = new CAMFactory();
			try {
				camFactory.initialize(CAM_INIT_PARAM.getBytes("UTF-8"));
			} catch (CAMCryptoException e) {
				category.error("CAM factory initialization failed", e);
				// A failed setup leaves the factory null, which every method treats as
				// unavailable.
				camFactory = null;
			} catch (UnsupportedEncodingException e) {
				camFactory = null;
			}
		}
	}
	
	/**
	 * Get an instance
	 * 
	 * @return the instance
	 */
	public static TrustedSessionHelper getInstance(){
		return instance;
	}
	
	/**
	 * Set the instance
	 * 
	 * @param sessionHelper
	 */
	static synchronized void setInstance(TrustedSessionHelper sessionHelper){
		// Replaces the instance used by getInstance and by the static wrappers.
		instance = sessionHelper;
	}
	
	/**
	 * Create a capability token 
	 * 
	 * @param input
	 * @param passportID
	 * @return
	 */
	public String createToken(String input, String passportID) {
        String token = null;
		
        // Returns null when the factory is missing, the input is null or signing fails; the token
        // bytes become text through the platform default charset.
        if (camFactory != null && input != null) {
            try {
                GenericTrustedSession genericTrustedSession = camFactory.createGenericTrustedSession();
                byte[] tokenBytes = genericTrustedSession.createTrustToken(input.getBytes("UTF-8"), passportID);
                token = new String(tokenBytes);
            } catch (CAMCryptoException e) {
                token = null;
            } catch (UnsupportedEncodingException e) {
                token = null;
            }
        }

        return token;	
    }
	
	
	/**
	 * Verify a capability token
	 * 
	 * @param token
	 * @param input
	 * @param passportID
	 * @throws DashboardException
	 */
    public void verifyToken(String token, String input, String passportID) throws DashboardException {
    	// If the token is anything but nulls or empty strings, continue.
    	if ((token == null || token.length() == 0) && (input == null || input.length() == 0)){
    		// There is nothing to check only when both token and input are null or empty.
    		// Otherwise a missing factory, null token or null input leaves valid false and the
    		// call throws. So token "" with input "abc" is still verified, while token "t" with
    		// input null throws.
    		return;
    	}
        boolean valid = false;
        if (camFactory != null && token != null && input != null) {                        
            try {
                GenericTrustedSession genericTrustedSession = camFactory.createGenericTrustedSession();
                valid = genericTrustedSession.verifyTrustToken(token.getBytes("UTF-8"), input.getBytes("UTF-8"), passportID);
            } catch (CAMCryptoException e) {
                // Every failure during verification is reported under the same message key,
                // keeping the cause.
                throw new DashboardException("pf.fragment.server.sessioncapabilityviolation", e);
            } catch (Exception e) {
                throw new DashboardException("pf.fragment.server.sessioncapabilityviolation", e);
            }
        }

        if (!valid) {
            throw new DashboardException("pf.fragment.server.sessioncapabilityviolation");
        }
    }
	
    /**
     * Verify the given authentication token
     * @param token
     * @param userSessionId
     * @return true if the authenticity token is verified, false if not
     */
	public boolean verifyAuthenticityToken(String token, String userSessionId) {
		boolean valid = false;
	    if (camFactory != null && token != null && userSessionId != null) {                        
	        try {
				UserSessionIDSession userSessionIDSession = camFactory.createUserSessionIDSession();
				// The session reports success as 1; any other result, or any exception, counts as
				// not verified.
				valid = 1 == userSessionIDSession.verifyAuthenticityToken(token.getBytes("UTF-8"),userSessionId.getBytes("UTF-8"));
	        } catch (CAMCryptoException e) {
	        } catch (Exception e) {
	        }
	    }
	    return valid;
	}
    
    /**
     * Generate Authenticity token
     * @param userSessionId
     * @return the newly generated authenticity token based on the user session
     */
	public String generateAuthenticityToken(String userSessionId) {
		String token = null;
	    // Returns null when the factory is missing, the session ID is null or generation fails;
	    // failures are logged as warnings.
	    if ( camFactory != null && userSessionId != null) {                        
	        try {
				UserSessionIDSession userSessionIDSession = camFactory.createUserSessionIDSession();
				byte[] bytes = userSessionIDSession.generateAuthenticityToken(userSessionId.getBytes("UTF-8"));
				token = new String(bytes,"UTF-8");
	        } catch (CAMCryptoException e) {
	        	category.warn("Authenticity token generation failed", e);
	        } catch (Exception e) {
	        	category.warn("Authenticity token generation failed", e);
	        }
	    }
	    return token;
	
	}
	
	public String createBase64HMAC(String input) {
		byte[] tokenBytes = null;
		if (camFactory != null) {
			try {
				SigningSession signingSession = camFactory.createSigningSession();
		        tokenBytes = signingSession.hmac(input.getBytes("UTF8"));
			} catch (Exception e) {
			}
		}
		// Reached on a missing factory or on any exception, a null input included.
		if (tokenBytes == null) {
        	tokenBytes = new byte[0]; // empty signature when none could be created
        }
		return EncodingUtils.base64encode(tokenBytes, true);
	}
	
	public boolean veifyBase64HMAC(String token, String input) {
		boolean isVerified = false;
		if (camFactory != null) {
			try {
				SigningSession signingSession = camFactory.createSigningSession();
				// The token is base64-decoded before the HMAC check; only the two caught exception
				// types turn into false, and others pass to the caller.
				isVerified = signingSession.hmacVerify(EncodingUtils.base64decode(token, true), input.getBytes("UTF8"));
			} catch (CAMCryptoException e) {
			} catch (UnsupportedEncodingException e) {
			}
		}
		return isVerified;
	}
	
	/**
	 * Static wrappers to getInstance().createBase64HMAC
	 * @param input
	 * @return
	 */
	public static String staticCreateBase64HMAC(String input) {
		// The static wrappers go through getInstance, so they follow any instance set with
		// setInstance.
		return getInstance().createBase64HMAC(input);
	}
	
	/**
	 * Static wrappers to getInstance().veifyBase64HMAC
	 * @param token
	 * @param input
	 * @return
	 */
	public static boolean staticVeifyBase64HMAC(String token, String input) {
		return getInstance().veifyBase64HMAC(token, input);
	}
	
	public static String staticGenerateAuthToken(String userSessionId) {
		return getInstance().generateAuthenticityToken(userSessionId);
	}
}
