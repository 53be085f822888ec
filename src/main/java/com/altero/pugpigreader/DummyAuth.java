/*
 * Authorisation that never reports a product as purchased. When asked for credentials it shows an
 * alert saying authorisation is unavailable, then runs the completion handler at once.
 */
package com.altero.pugpigreader;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.StringUtils;

public class DummyAuth implements Authorisation {

	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier) {
		return false;
	}

	@Override
	public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler authCompletionHandler) {
		AlertView alert = new AlertView("",
				"This content requires authorisation, which cannot be obtained within Pugpig Reader.",
				null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), null);
		alert.show();
		// Only the product identifier is passed back; every credential argument is null.
		authCompletionHandler.run(productIdentifier, null, null, null, null);
	}

}
