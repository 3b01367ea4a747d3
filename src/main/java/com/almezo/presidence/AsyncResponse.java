/*
 * Callback contract: one method that receives a result string.
 */
package com.almezo.presidence;

public interface AsyncResponse {
	void processFinish(String output);
}
