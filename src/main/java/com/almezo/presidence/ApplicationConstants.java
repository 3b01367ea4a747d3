/*
 * Constants shared through this interface: a project identifier, the one-letter message key, and a
 * server URL.
 */
package com.almezo.presidence;

public interface ApplicationConstants {

	// Google project id
	static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";
	
	// Message Key
	public static final String MSG_KEY = "m";
	
	public static final String APP_SERVER_URL = "http://192.168.0.106/gcm/gcm.php?shareRegId=true"; 
}
