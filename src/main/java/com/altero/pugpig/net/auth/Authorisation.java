/*
 * Checks whether a product was bought, and asks for its credentials through a callback.
 */
package com.altero.pugpig.net.auth;

public interface Authorisation {

	enum ChangeType {
		access
	}

	boolean hasPurchasedProductIdentifier(String productIdentifier);

	void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler);
}
