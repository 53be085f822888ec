/*
 * Callback that receives a product's credentials, headers and an error.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

public interface AuthCompletionHandler {
	void run(String productIdentifier, String username, String password, Dictionary headers, AuthError error);
}
