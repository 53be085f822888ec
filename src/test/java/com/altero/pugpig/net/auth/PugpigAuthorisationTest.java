/*
 * Robolectric tests of PugpigAuthorisation against a local sign-in server, covering sign-in
 * results, per-issue credential requests, a second instance reusing the stored sign-in, token
 * renewal, logout and POST requests. login and requestCredentials turn callbacks into values the
 * tests can check. waitUntil runs the main looper, where replies arrive, until enough answers are
 * in; server.requestCount shows how many requests of each kind reached the server.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class PugpigAuthorisationTest {

	private SignInServer server;
	/**
	 * Answers are kept in the order they arrive.
	 */
	private final ArrayList<Object[]> answers = new ArrayList<Object[]>(); // product, username, password, error

	@Before
	public void startServer() throws Exception {
		server = SignInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void signInThenFetchEditionCredentials() throws Exception {
		PugpigAuthorisation auth = (PugpigAuthorisation) new PugpigAuthorisation().initWithEndpoint(server.endpoint(), false);
		assertNull(login(auth, "anna", "harbour1"));
		assertTrue(auth.hasPurchasedSubscription());
		assertEquals("Welcome, anna", auth.subscriptionMessage());
		assertEquals("anna", auth.userInfo().objectForKey("username"));

		// Two requests for the same issue are answered by one fetch; an issue outside the
		// subscription is refused at once.
		requestCredentials(auth, "doc3");
		requestCredentials(auth, "doc3");
		requestCredentials(auth, "doc1");
		// The doc1 request is refused at once with code -6, so it comes first, ahead of the two
		// doc3 answers that need the server.
		assertEquals(-6, ((AuthError) answers.get(0)[3]).code());
		// Both doc3 requests must be answered.
		waitUntil(() -> answers.size() == 3);
		for (Object[] answer : answers.subList(1, 3)) {
			assertEquals("anna-doc3", answer[1]);
			assertFalse(((String) answer[2]).isEmpty());
			assertNull(answer[3]);
		}
		// A single server fetch served both doc3 requests.
		assertEquals(1, server.requestCount("GET /edition_credentials/"));

		// Another instance with the same endpoints picks up the stored sign-in and checks it.
		final PugpigAuthorisation again = (PugpigAuthorisation) new PugpigAuthorisation().initWithEndpoint(server.endpoint(), false);
		// The new instance reads the token the first one stored.
		assertEquals(auth.activeToken, again.activeToken);
		assertTrue(again.hasPurchasedProductIdentifier("doc3"));
		assertFalse(again.hasPurchasedProductIdentifier("doc1"));
		waitUntil(() -> again.state == PugpigAuthorisation.AuthState.Idle);
		// Two verify calls: one from the sign-in and one from the second instance checking the
		// stored sign-in.
		assertEquals(2, server.requestCount("GET /verify_subscription/"));
		assertTrue(again.hasPurchasedSubscription());
	}

	@Test
	public void wrongPasswordGivesTheServersMessage() throws Exception {
		PugpigAuthorisation auth = (PugpigAuthorisation) new PugpigAuthorisation().initWithEndpoint(server.endpoint(), false);
		AuthError error = login(auth, "anna", "wrong");
		assertEquals(-7, error.code());
		assertEquals("Wrong username or password", error.getMessage());
		assertFalse(auth.hasPurchasedSubscription());
		// A refused sign-in never goes on to verify the subscription.
		assertEquals(0, server.requestCount("GET /verify_subscription/"));
	}

	@Test
	public void staleSubscriptionRenewsTheToken() throws Exception {
		PugpigAuthorisation auth = (PugpigAuthorisation) new PugpigAuthorisation().initWithEndpoint(server.endpoint(), false);
		assertNull(login(auth, "cleo", "anchor3"));
		assertTrue(auth.hasPurchasedSubscription());
		// For this subscriber the token is renewed once, and a count of 2 shows verify ran again
		// after the renewal.
		assertEquals(1, server.requestCount("GET /renew_token/"));
		assertEquals(2, server.requestCount("GET /verify_subscription/"));
	}

	@Test
	public void logoutClearsStateAndFailsPendingRequests() throws Exception {
		PugpigAuthorisation auth = (PugpigAuthorisation) new PugpigAuthorisation().initWithEndpoint(server.endpoint(), false);
		assertNull(login(auth, "dev", "tide4"));
		assertTrue(auth.hasPurchasedProductIdentifier("doc2"));
		requestCredentials(auth, "doc2");
		auth.logout();
		// Logout answers the pending request at once, with code -1, so no waiting is needed.
		assertEquals(1, answers.size());
		assertEquals(-1, ((AuthError) answers.get(0)[3]).code());
		assertFalse(auth.hasPurchasedSubscription());
		// The token is reset to the empty string.
		assertEquals("", auth.activeToken);
	}

	@Test
	public void postSendsTheQueryInTheBody() throws Exception {
		// The true flag sends the requests as POST, as the counts below check.
		PugpigAuthorisation auth = (PugpigAuthorisation) new PugpigAuthorisation().initWithEndpoint(server.endpoint(), true);
		// The stand-in reads a POST's fields from its body only, so reaching verify proves the
		// sign-in fields went there. This subscriber's subscription has ended.
		assertEquals(-4, login(auth, "ben", "lighthouse2").code());
		assertEquals(1, server.requestCount("POST /sign_in/"));
		assertEquals(1, server.requestCount("POST /verify_subscription/"));
		assertEquals("Your subscription has ended", auth.subscriptionMessage());
		assertFalse(auth.hasPurchasedSubscription());
	}

	private AuthError login(PugpigAuthorisation auth, String username, String password) throws InterruptedException {
		Dictionary data = new Dictionary();
		data.setObject(username, "username");
		data.setObject(password, "password");
		final ArrayList<AuthError> result = new ArrayList<AuthError>();
		// The callback gets null on success, so login returns null when sign-in works; a non-empty
		// list means the callback ran.
		auth.loginWithSubscriberData(data, error -> result.add(error));
		waitUntil(() -> !result.isEmpty());
		return result.get(0);
	}

	private void requestCredentials(PugpigAuthorisation auth, String product) {
		// Each answer is recorded as product, username, password and error.
		auth.requestCredentialsForProductIdentifier(product, (id, username, password, headers, error) ->
				answers.add(new Object[] { id, username, password, error }));
	}

	/** Runs the main looper, where the downloads answer, until done (at most about 10 s). */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, each running the tasks posted to the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
