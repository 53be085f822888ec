/*
 * Signs a subscriber in to a remote service, checks what the subscription allows, and fetches
 * per-product download credentials. Each call fills a format-string endpoint, sends it through
 * AsynchronousDownloader and parses the XML reply. Login runs getAuthToken, whose reply leads to
 * updateSubscriptionState. That step calls renewAuthToken when the subscription is stale, and
 * otherwise processPendingCredentialRequests, which works through queued credential requests one
 * at a time. The state field tracks which kind of request is in flight, and authConnection holds
 * the one open connection. Token, credentials, subscription flag, message, user info and allowed
 * issues are persisted in UserDefaults under keys suffixed with uniqueName.
 */
package com.altero.pugpig.net.auth;

import android.util.Base64;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Endpoints, the request queue and uniqueName are set only in initWithEndpoints (directly or via
 * initWithEndpoint), so one of those must run before any other call.
 */
public class PugpigAuthorisation implements Authorisation {

    /**
     * Idle means no connection is in flight; requestCredentialsForProductIdentifier starts queue
     * processing only from Idle, and each request method sets its own value just before creating
     * its connection.
     */
    protected static enum AuthState {
        Idle,
        GettingToken,
        RenewingToken,
        StateUpdatingSubscription,
        StateFetchingCredentials,
    }

    /**
     * Receives null when the login ends with an active subscription, otherwise an AuthError
     * carrying one of the negative codes used below.
     */
    public interface PugpigAuthorisationLoginCompletionHandler {
        public void run(AuthError error);
    }

    /**
     * Endpoints are String.format templates: sign-in takes one %s for the encoded subscriber
     * query, renew and verify take the encoded token, and credentials takes the token then the
     * product identifier.
     */
    protected String verifyEndpoint;
    protected String signInEndpoint;
    protected String renewTokenEndpoint;
    protected String editionCredentialsEndpoint;

    /**
     * Key/value pairs sent with the sign-in request; values are cast to String when the query is
     * built.
     */
    protected Dictionary subscriberData;

    protected AuthState state;

    protected String activeToken;
    protected String globalCredentials;
    /**
     * Null means any product is allowed while subscriptionActive is true; a non-null list, even an
     * empty one, restricts access to its entries only.
     */
    protected ArrayList allowedIssues;
    protected String activeSubscriptionMessage;
    protected Dictionary activeUserInfo;
    protected boolean subscriptionActive;

    // Pairs of product identifier and completion handler
    protected ArrayList pendingCredentialsRequests;
    /**
     * Kept until the login sequence ends, then run once and cleared so later replies do not call
     * it again.
     */
    protected PugpigAuthorisationLoginCompletionHandler pendingLoginCompletion;

    /**
     * Returns the categories parsed from the last verification reply, or whatever was restored
     * from storage.
     */
    public Dictionary userInfo() { return activeUserInfo; }

    /**
     * The value is written under "KGPPGlobalCredentials" plus uniqueName, so instances with
     * different endpoint sets keep separate stored values.
     */
    private void setGlobalCredentials(String newGlobalCredentials) {
        if (this.globalCredentials != newGlobalCredentials) {
            this.globalCredentials = newGlobalCredentials;

            UserDefaults settings = new UserDefaults();
            settings.setObject(this.globalCredentials, String.format("KGPPGlobalCredentials%s", uniqueName()));
            settings.synchronize();
        }
    }
    public String globalCredentials() { return this.globalCredentials; }

    private void setSignInEndpoint(String newSignInEndpoint) { this.signInEndpoint = newSignInEndpoint; }
    private String signInEndpoint() { return this.signInEndpoint; }

    private void setRenewTokenEndpoint(String newRenewTokenEndpoint) { this.renewTokenEndpoint = newRenewTokenEndpoint; }
    private String renewTokenEndpoint() { return this.renewTokenEndpoint; }

    private void setVerifyEndpoint(String newVerifyEndpoint) { this.verifyEndpoint = newVerifyEndpoint; }
    private String verifyEndpoint() { return this.verifyEndpoint; }

    private void setEditionCredentialsEndpoint(String newEditionCredentialsEndpoint) { this.editionCredentialsEndpoint = newEditionCredentialsEndpoint; }
    private String editionCredentialsEndpoint() { return this.editionCredentialsEndpoint; }

    private void setSubscriberData(Dictionary newSubscriberData) { this.subscriberData = newSubscriberData; }
    private Dictionary subscriberData() { return this.subscriberData; }

    /**
     * Besides persisting, this posts KGAuthChangeNotification with the access change type so
     * observers can re-check entitlements.
     */
    private void setAllowedIssues(ArrayList newAllowedIssues) {
        if (this.allowedIssues != newAllowedIssues) {
            this.allowedIssues = newAllowedIssues;

            UserDefaults settings = new UserDefaults();
            settings.setObject(this.allowedIssues, String.format("KGPPAllowedIssues%s", uniqueName()));
            settings.synchronize();

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.access, null, null));
        }
    }
    private ArrayList allowedIssues() { return this.allowedIssues; }

    /**
     * Persisted without a notification; only allowed issues, user info and the subscription flag
     * announce changes.
     */
    private void setActiveSubscriptionMessage(String newActiveSubscriptionMessage) {
        if (this.activeSubscriptionMessage != newActiveSubscriptionMessage) {
            this.activeSubscriptionMessage = newActiveSubscriptionMessage;

            UserDefaults settings = new UserDefaults();
            settings.setObject(this.activeSubscriptionMessage, String.format("KGPPSubscriptionMessage%s", uniqueName()));
            settings.synchronize();
        }
    }
    private String activeSubscriptionMessage() { return this.activeSubscriptionMessage; }

    private void setActiveUserInfo(Dictionary newActiveUserInfo) {
        if (this.activeUserInfo != newActiveUserInfo) {
            this.activeUserInfo = newActiveUserInfo;

            UserDefaults settings = new UserDefaults();
            settings.setObject(this.activeUserInfo, String.format("KGPPUserInfo%s", uniqueName()));
            settings.synchronize();

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.access, null, null));
        }
    }
    private Dictionary activeUserInfo() { return this.activeUserInfo; }

    private void setAuthConnection(AsynchronousDownloader newAuthConnection) { this.authConnection = newAuthConnection; }
    private AsynchronousDownloader authConnection() { return this.authConnection; }

    /**
     * Persisted token; an empty string rather than null is stored whenever a request clears it.
     */
    private void setActiveToken(String newActiveToken) {
        if (this.activeToken != newActiveToken) {
            this.activeToken = newActiveToken;

            UserDefaults settings = new UserDefaults();
            settings.setObject(this.activeToken, String.format("KGPPAuthToken%s", uniqueName()));
            settings.synchronize();
        }
    }
    private String activeToken() { return this.activeToken; }

    /**
     * Stored with setBool; the notification is posted only when the flag actually flips.
     */
    private void setSubscriptionActive(boolean newSubscriptionActive) {
        if (this.subscriptionActive != newSubscriptionActive) {
            this.subscriptionActive = newSubscriptionActive;

            UserDefaults settings = new UserDefaults();
            settings.setBool(this.subscriptionActive, String.format("KGPPSubscriptionActive%s", uniqueName()));
            settings.synchronize();

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.access, null, null));
        }
    }
    private boolean subscriptionActive() { return this.subscriptionActive; }

    private void setState(AuthState newState) { this.state = newState; }
    private AuthState state() { return this.state; }

    private void setPendingCredentialsRequests(ArrayList newPendingCredentialsRequests) { this.pendingCredentialsRequests = newPendingCredentialsRequests; }
    private ArrayList pendingCredentialsRequests() { return this.pendingCredentialsRequests; }

    private void setPendingLoginCompletion(PugpigAuthorisationLoginCompletionHandler newPendingLoginCompletion) { this.pendingLoginCompletion = newPendingLoginCompletion; }
    private PugpigAuthorisationLoginCompletionHandler pendingLoginCompletion() { return this.pendingLoginCompletion; }

    private void setShouldPOSTRequests(boolean newShouldPOSTRequests) { this.shouldPOSTRequests = newShouldPOSTRequests; }
    private boolean shouldPOSTRequests() { return this.shouldPOSTRequests; }

    protected void setUniqueName(String newUniqueName) { this.uniqueName = newUniqueName; }
    protected String uniqueName() { return this.uniqueName; }

    /**
     * Zero means no verification failure is being tracked; otherwise it holds the time of the
     * first failure in the current run.
     */
    private void setLastUpdateFailedTimestamp(float newLastUpdateFailedTimestamp) {
        if (this.lastUpdateFailedTimestamp != newLastUpdateFailedTimestamp) {
            this.lastUpdateFailedTimestamp = newLastUpdateFailedTimestamp;

            UserDefaults settings = new UserDefaults();
            settings.setFloat(this.lastUpdateFailedTimestamp, String.format("KGPPLastUpdateFailedTimestamp%s", uniqueName()));
            settings.synchronize();
        }
    }
    private float lastUpdateFailedTimestamp() { return this.lastUpdateFailedTimestamp; }

    /**
     * MD5 digest string of all endpoints plus the HTTP method, used as the suffix of every
     * UserDefaults key.
     */
    protected String uniqueName;
    protected AsynchronousDownloader authConnection;
    protected float lastUpdateFailedTimestamp;
    /**
     * When true, createRequestWithUrlString moves each URL query into a form-encoded POST body.
     */
    protected boolean shouldPOSTRequests;

    /**
     * Returns the instance unchanged; none of the endpoints, queue or stored values are set here.
     */
    protected Object init() {
        return this;
    }

    /**
     * Builds the four templates from one base URL, inserting "/" only when the base lacks it, so
     * base "auth" and "auth/" both give "auth/sign_in/?%s".
     */
    public Object initWithEndpoint(String initEndpoint, boolean initShouldPOSTRequests) {
        String separator = initEndpoint.endsWith("/") ? "" : "/";

        // The doubled %% survives this format as a literal %s, leaving a placeholder for the
        // second String.format when each request is built.
        return initWithEndpoints(String.format("%s%ssign_in/?%%s", initEndpoint, separator),
                String.format("%s%srenew_token/?token=%%s", initEndpoint, separator),
                String.format("%s%sverify_subscription/?token=%%s", initEndpoint, separator),
                String.format("%s%sedition_credentials/?token=%%s&product_id=%%s", initEndpoint, separator),
                initShouldPOSTRequests);
    }

    /**
     * Fields are restored from storage by assigning them directly instead of through the setters,
     * so loading posts no notifications and rewrites nothing.
     */
    public Object initWithEndpoints(String signIn, String renew, String verify, String credentials, boolean initShouldPOSTRequests) {
        setState(AuthState.Idle);

        setShouldPOSTRequests(initShouldPOSTRequests);
        setSignInEndpoint(signIn);
        setRenewTokenEndpoint(renew);
        setVerifyEndpoint(verify);
        setEditionCredentialsEndpoint(credentials);
        setPendingCredentialsRequests(new ArrayList());

        // Joining the endpoints and "POST" or "GET" before hashing means that changing any
        // endpoint or the method gives a new uniqueName, and values stored under the old one are
        // not loaded.
        byte[] data = StringUtils.stringDataUsingEncoding(String.format("%s/%s/%s/%s/%s", this.signInEndpoint, this.renewTokenEndpoint, this.verifyEndpoint, this.editionCredentialsEndpoint, this.shouldPOSTRequests ? "POST" : "GET"), "UTF-8");
        setUniqueName(DataUtils.MD5DigestString(data));

        UserDefaults settings = new UserDefaults();
        this.activeToken = settings.stringForKey(String.format("KGPPAuthToken%s", uniqueName()));
        this.globalCredentials = settings.stringForKey(String.format("KGPPGlobalCredentials%s", uniqueName()));
        this.subscriptionActive = settings.boolForKey(String.format("KGPPSubscriptionActive%s", uniqueName()));
        this.activeSubscriptionMessage = settings.stringForKey(String.format("KGPPSubscriptionMessage%s", uniqueName()));
        this.activeUserInfo = settings.dictionaryForKey(String.format("KGPPUserInfo%s", uniqueName()));
        this.allowedIssues = settings.stringsForKey(String.format("KGPPAllowedIssues%s", uniqueName()));
        this.lastUpdateFailedTimestamp = settings.floatForKey(String.format("KGPPLastUpdateFailedTimestamp%s", uniqueName()));

        // Sanity check subscription state
        if (this.hasValidToken() && NetworkReachability.isNetworkReachable()) {
            // Starts a verification with the restored token; its reply may renew the token, update
            // the stored flags and then drain the credential queue.
            this.updateSubscriptionState();
        }
        return this;
    }

    public String subscriptionMessage() {
        return this.activeSubscriptionMessage;
    }

    public boolean hasPurchasedSubscription() {
        return this.subscriptionActive;
    }

    /**
     * With no issue list the answer falls back to the subscription flag; with a list only
     * membership counts, so an empty list answers false for every identifier.
     */
    public boolean hasPurchasedProductIdentifier(String identifier) {
        return this.allowedIssues == null ? this.subscriptionActive : this.allowedIssues.contains(identifier);
    }

    /**
     * Fails synchronously with code -6 when the product is not allowed and with -9 when the
     * network is unreachable; otherwise the request joins the queue.
     */
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler completion) {
        if (this.hasPurchasedProductIdentifier(identifier)) {
            if (NetworkReachability.isNetworkReachable()) {
                // 1. Add request details to queue
                this.pendingCredentialsRequests.add(identifier);
                // The queue keeps an even length, with an identifier at each even index and its
                // handler right after it; the notification loops rely on this pairing.
                this.pendingCredentialsRequests.add(completion);

                // 2. Process next request (if we can)
                if (this.state == AuthState.Idle) {
                    // When another request is in flight, the queued pair is picked up later
                    // because updating and fetching both end by calling
                    // processPendingCredentialRequests.
                    this.processPendingCredentialRequests();
                }
            } else {
                completion.run(identifier, null, null, null, errorForErrorCode(-9, null, null));
            }
        } else {
            completion.run(identifier, null, null, null, errorForErrorCode(-6, null, null));
        }
    }

    /**
     * Unreachable network completes at once with -9 and leaves the current login untouched.
     */
    public void loginWithSubscriberData(Dictionary data, PugpigAuthorisationLoginCompletionHandler completion) {
        if (NetworkReachability.isNetworkReachable()) {
            // Reset everything
            this.logout();

            // Store details
            this.setSubscriberData(data);
            this.setPendingLoginCompletion(completion);

            // Assume update failed has not occured
            this.setLastUpdateFailedTimestamp(0.0f);

            // Only get auth token if we have subscriber data
            if (this.subscriberData.count() != 0) {
                this.getAuthToken();
            } else {
                // Empty subscriber data sends no request; since logout has just cleared the
                // subscription flag, the handler receives an error with code -1.
                this.sendPendingLoginNotification();
            }
        } else {
            completion.run(this.errorForErrorCode(-9, null, null));
        }
    }

    /**
     * Clearing goes through the setters, so persisted values are overwritten and change
     * notifications are posted for the values that differ.
     */
    public void logout() {
        // Cancel existing ops
        if (this.authConnection != null) {
            this.authConnection.downloadConnection().cancel();
        }

        this.setAuthConnection(null);

        // Clear state
        this.setAllowedIssues(null);
        this.setActiveSubscriptionMessage(null);
        this.setActiveUserInfo(null);
        this.setSubscriberData(null);
        // An empty token counts as no token in hasValidToken, the same as null.
        this.setActiveToken("");
        this.setGlobalCredentials(null);
        this.setSubscriptionActive(false);

        // Send notifications for pending authentications
        this.sendFailedNotificationWithErrorCode(-1, null, null, false);

        this.sendPendingLoginNotification();

        // Done
        this.setState(AuthState.Idle);
    }

    /**
     * Joins URL-encoded key=value pairs with "&" in the order allKeys returns, e.g. user "a b" and
     * pass "x&y" give "user=a+b&pass=x%26y", then fills the sign-in template.
     */
    private void getAuthToken() {
        StringBuilder subscriberDataString = new StringBuilder();

        ArrayList keys = this.subscriberData.allKeys();

        for (int i = 0; i < keys.size(); i++) {
            String param = (String) keys.get(i);

            if (subscriberDataString.toString().length() != 0) {
                subscriberDataString.append("&");
            }

            subscriberDataString.append(String.format("%s=%s", this.urlEncode(param), this.urlEncode((String)this.subscriberData.objectForKey(param))));
        }

        URLRequest authRequest = this.createRequestWithUrlString(String.format(this.signInEndpoint, subscriberDataString));
        // Token and flag are cleared before the request, so while it runs hasValidToken is false
        // and only allowed issues can grant access.
        this.setActiveToken("");
        this.setSubscriptionActive(false);
        this.setState(AuthState.GettingToken);

        // The connection is stored so logout can cancel it; both sign-in and renew replies go to
        // didFinishGettingToken.
        this.setAuthConnection((AsynchronousDownloader) new AsynchronousDownloader().initWithRequest(authRequest, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                didFinishGettingToken(data, error);
            }
        }));
    }

    private void renewAuthToken() {
        // The old token is read into the renew URL here, before the next line clears it.
        URLRequest authRequest = this.createRequestWithUrlString(String.format(this.renewTokenEndpoint, this.urlEncode(this.activeToken)));
        this.setActiveToken("");
        this.setSubscriptionActive(false);
        this.setState(AuthState.RenewingToken);

        this.setAuthConnection((AsynchronousDownloader) new AsynchronousDownloader().initWithRequest(authRequest, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                didFinishGettingToken(data, error);
            }
        }));
    }

    /**
     * Keeps the current token and marks the state so new credential requests only queue until the
     * reply arrives.
     */
    private void updateSubscriptionState() {
        URLRequest validateRequest = this.createRequestWithUrlString(String.format(this.verifyEndpoint, this.urlEncode(this.activeToken)));
        this.setState(AuthState.StateUpdatingSubscription);

        this.setAuthConnection((AsynchronousDownloader) new AsynchronousDownloader().initWithRequest(validateRequest, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                didFinishUpdatingSubscription(data, error);
            }
        }));
    }

    /**
     * Sends a request for the head identifier only and leaves the pair in the queue; the send
     * notification methods remove it once the reply is handled.
     */
    private void processPendingCredentialRequests() {
        // 1. Get product ID from pending requests
        if (this.pendingCredentialsRequests.size() != 0) {
            URLRequest authRequest = this.createRequestWithUrlString(String.format(this.editionCredentialsEndpoint, this.urlEncode(this.activeToken), this.pendingCredentialsRequests.get(0)));
            this.setState(AuthState.StateFetchingCredentials);

            this.setAuthConnection((AsynchronousDownloader) new AsynchronousDownloader().initWithRequest(authRequest, new AsynchronousDownloadCompletionHandler() {
                public void run(URLResponse response, byte[] data, Exception error) {
                    didFinishFetchingCredentials(data, error);
                }
            }));
        } else {
            this.setState(AuthState.Idle);
        }
    }

    /**
     * Returns null when the query gives no node array; otherwise returns each node's text with
     * surrounding whitespace trimmed.
     */
    private ArrayList stringsFromXPath(String path, XMLDOMParser parser) {
        ArrayList ret = null;

        Node[] tempNodes = parser.nodesFromQuery(path);

        if (tempNodes != null) {
            // Store all the names in this array
            ret = new ArrayList();

            for (Node node : tempNodes) {
                String tempString = node.getTextContent();

                ret.add(tempString.trim());
            }
        }

        return ret;
    }

    private String urlEncode(String value) {
        // Form encoding: spaces become "+" and reserved characters become %XX escapes, using the
        // platform default charset.
        return URLEncoder.encode(value);
    }

    private boolean hasValidToken() {
        return (this.activeToken != null && activeToken.length() != 0);
    }

    /**
     * For POST mode, the text between the last "?" and the fragment is cut from the URL and sent
     * as the body, e.g. ".../verify_subscription/?token=abc" becomes ".../verify_subscription/"
     * with body "token=abc".
     */
    private URLRequest createRequestWithUrlString(String urlString) {
        byte[] postData = null;

        // Create URL and pick out query from endpoints if the request should be POSTed
        URL url = URLUtils.URLWithString(urlString);

        // Should be a POST request
        if (shouldPOSTRequests()) {
            String str = url.toString();
            // When there is no "#", the query is taken to run to the end of the string, and the
            // search for "?" starts from that point.
            int endPos = str.lastIndexOf("#");

            if (endPos == -1) {
                endPos = str.length();
            }

            int startPos = str.lastIndexOf("?", endPos);

            if (startPos != -1) {
                // Grab query
                postData = StringUtils.stringDataUsingEncoding(url.getQuery(), "UTF-8");

                // Cut query
                url = URLUtils.URLWithString(new StringBuilder(str).delete(startPos, endPos).toString());
            }
        }

        URLRequest authRequest = new URLRequest(url, false, 30.0f);

        // Reflectively calls DocumentManager's own willSendRequest, if it exists, so it can adjust
        // the request; a missing method or denied access is ignored and the request goes out as
        // built.
        try {
            DocumentManager dm = DocumentManager.sharedManager();
            Method willSendRequest = dm.getClass().getDeclaredMethod("willSendRequest", URLRequest.class);
            willSendRequest.setAccessible(true);
            willSendRequest.invoke(dm, authRequest);
        } catch (NoSuchMethodException e) {
            // No-op
        } catch (IllegalAccessException e) {
            // No-op
        } catch (InvocationTargetException e) {
            // No-op
        }

        // Credentials embedded in the URL become a Basic header, e.g. user info "u:p" gives "Basic
        // dTpw"; NO_WRAP keeps the header on one line.
        if (url.getUserInfo() != null) {
            String rawPassword = url.getUserInfo();
            byte[] base64Bytes = StringUtils.stringDataUsingEncoding(rawPassword, "UTF-8");
            String base64Pass = Base64.encodeToString(base64Bytes, Base64.NO_WRAP);
            base64Pass = String.format("Basic %s", base64Pass);

            authRequest.setHTTPHeaderField("Authorization", base64Pass);
        }


        // The body comes from the query captured above and stays null when the URL had no "?".
        if (shouldPOSTRequests()) {
            authRequest.setHTTPMethod("POST");
            authRequest.addHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
            authRequest.setHTTPBody(postData);
        }

        return authRequest;
    }

    /**
     * Code -2 stands when there was neither an error nor data, and -1 when a transport error
     * occurred or a reply was parsed; -7 replaces it when the reply carries an error status.
     */
    private void didFinishGettingToken(byte[] data, Exception error) {
        this.setAuthConnection(null);

        int errorCode = -2;

        XMLDOMParser parser;
        String token = null;
        String globalAuth = null;
        String subState = null;
        String subMessage = null;

        if (error != null) {
            errorCode = -1;
        } else {
            // Get details from auth token
            if (data != null) {
                errorCode = -1;

                parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
                token = parser.stringFromQuery("/token");

                // Two reply shapes are accepted: a root token element, or an authToken element
                // under result_response, each with an optional global_auth_password attribute.
                if (token != null)
                {
                    globalAuth = parser.stringFromQuery("/token/@global_auth_password");
                }
                else
                {
                    token = parser.stringFromQuery("/result_response/authToken");
                    globalAuth = parser.stringFromQuery("/result_response/authToken/@global_auth_password");
                }

                // Read whatever the token result, but used only when no token was found.
                subState = parser.stringFromQuery("/error/@status");
                subMessage = parser.stringFromQuery("/error/@message");
            }
        }

        // Set details from auth token
        this.setActiveToken(token != null ? token : "");
        // A missing attribute stores an empty string, whereas logout stores null.
        this.setGlobalCredentials(globalAuth != null ? globalAuth : "");

        // If we have an auth token, then continue
        if (this.activeToken.length() != 0) {
            // Old message and user info are dropped so nothing from a previous token remains while
            // verification runs.
            this.setActiveSubscriptionMessage(null);
            this.setActiveUserInfo(null);

            // Find out what the user can download
            this.updateSubscriptionState();
        } else {
            // Send an error back (distinguish between invalid user/pass and no internet connection)
            if (subState != null && subState.length() != 0) {
                this.setActiveSubscriptionMessage(subMessage);
                // E.g. a reply of an error element with status "x" and message "m" stores "m" and
                // reports -7 with that message.
                errorCode = -7;
            }

            this.setSubscriptionActive(false);
            // Returning to Idle here lets new credential requests start, but the queue is failed
            // rather than processed.
            this.setState(AuthState.Idle);

            // Notify authorisation receiver
            this.sendPendingLoginNotificationWithError(errorForErrorCode(errorCode, subMessage, error));
            // The false flag fails every queued pair, since no token exists to fetch any
            // credentials with.
            this.sendFailedNotificationWithErrorCode(errorCode, subMessage, error, false);
        }
    }

    /**
     * The success branch needs data and no error; the else branch tracks how long verification has
     * been failing and clears the session after one day.
     */
    private void didFinishUpdatingSubscription(byte[] data, Exception error) {
        this.setAuthConnection(null);

        int errorCode = -2;

        XMLDOMParser parser;

        if (data != null && error == null) {
            errorCode = -1;

            ArrayList subAllowedIssues = null;

            Dictionary subUserInfo = null;

            parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
            String subState = parser.stringFromQuery("/subscription/@state");
            String subMessage = parser.stringFromQuery("/subscription/@message");

            // If we have an <issues> tag then search for some <issue> tags otherwise subAllowedIssues will be
            // nil and the user should be allowed to download anything
            if (parser.stringFromQuery("/subscription/issues") != null)
            {
                subAllowedIssues = this.stringsFromXPath("/subscription/issues/issue", parser);

                // If we have an <issues> tag, but no <issue> tags then allowedIssues will be nil because of
                // the above call, so check here and make sure it's an array so that the user can't download
                // anything
                if (subAllowedIssues == null)
                {
                    subAllowedIssues = new ArrayList();
                }
            }

            // Without a userinfo element the value stays null, which clears the stored user info
            // when one of the branches below saves it.
            if (parser.stringFromQuery("/subscription/userinfo") != null)
            {
                subUserInfo = parser.categoriesFromQuery("/subscription/userinfo/category");
            }

            // If the user has a stale subscription then get a new token and find out what
            // subscription level they have from the new token
            if (renewTokenEndpoint != null && subState != null && subState.equals("stale"))
            {
                // The login handler and the queue are left waiting here; they are served after the
                // renewed token has been verified again.
                this.setActiveSubscriptionMessage(subMessage);
                this.setActiveUserInfo(subUserInfo);
                this.setSubscriptionActive(false);

                this.renewAuthToken();
            }
            else
            {
                if (subState != null)
                {
                    // If it got to here without failing then we can assume an update did occur
                    this.setLastUpdateFailedTimestamp(0.0f);

                    if (subState.equals("active"))
                    {
                        this.setActiveSubscriptionMessage(subMessage);
                        this.setActiveUserInfo(subUserInfo);
                        this.setAllowedIssues(subAllowedIssues);
                        // The issue list is saved before the flag, so access notifications see the
                        // new list when the flag changes.
                        this.setSubscriptionActive(true);
                    }
                    else if (subState.equals("inactive") || subState.equals("suspended") ||
                            subState.equals("unknown") || subState.equals("stale"))
                    {
                        // "stale" reaches this branch only when no renew endpoint is configured.
                        errorCode = -4;
                        this.setActiveSubscriptionMessage(subMessage);
                        this.setActiveUserInfo(subUserInfo);
                        this.setAllowedIssues(subAllowedIssues);
                        this.setSubscriptionActive(false);
                    }
                }

                // Check if we need to send the notification for the login
                if (subscriptionActive) {
                    // The flag is true here, so the handler receives null.
                    this.sendPendingLoginNotification();
                } else {
                    // An unrecognised state string leaves the stored values unchanged; if the
                    // subscription was still active from before, the login handler receives null
                    // in the branch above instead of this error.
                    this.sendPendingLoginNotificationWithError(errorForErrorCode(errorCode, null, null));
                    this.sendFailedNotificationWithErrorCode(errorCode, null, null, false);
                }

                // Runs whatever the outcome, so queued requests proceed, or fail through the
                // credential reply, with whatever token is stored.
                this.processPendingCredentialRequests();
            }
        } else {
            if (error != null) {
                errorCode = -1;
            }

            // Record when updates started failing (seconds since 2001-01-01)
            if (this.lastUpdateFailedTimestamp() <= 0.0f) {
                // Set only when no failure is already recorded, so later failures keep the time of
                // the first one.
                this.setLastUpdateFailedTimestamp((new Date().getTime() / 1000.f - 978307200.f));
            }

            // Computed the same way as the stored value, so the comparison below is between
            // seconds on the same scale.
            float now = (new Date().getTime() / 1000.f - 978307200.f);

            // Reset if update has been failing for too long
            if (this.lastUpdateFailedTimestamp() + 24 * 60 * 60 < now) {
                // E.g. first failure at T and another at T + 90000 seconds: 90000 exceeds 86400,
                // so token, credentials, message and user info are cleared and the flag drops.
                this.setSubscriberData(null);
                this.setActiveToken("");
                this.setGlobalCredentials(null);
                this.setActiveSubscriptionMessage("");
                this.setActiveUserInfo(null);
                this.setState(AuthState.Idle);
                this.setSubscriptionActive(false);
            }

            // The login handler and every queued request receive the same code: -1 with the
            // transport error, or -2 when no data arrived.
            this.sendPendingLoginNotificationWithError(errorForErrorCode(errorCode, null, error));
            this.sendFailedNotificationWithErrorCode(errorCode, null, error, false);

            this.processPendingCredentialRequests();
        }
    }

    /**
     * An error status of "notentitled" gives -6 and "expired" gives -4; other statuses, transport
     * errors and empty fields give -1, and -2 remains only when neither data nor an error arrived.
     */
    private void didFinishFetchingCredentials(byte[] data, Exception error) {
        this.setAuthConnection(null);

        int errorCode = -2;

        XMLDOMParser parser;
        String username = null;
        String password = null;
        Dictionary httpHeaders = null;
        String errorMessage = null;

        if (error != null) {
            errorCode = -1;
        } else {
            if (data != null) {
                errorCode = -1;

                parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);

                // Check error codes
                String errStatus = parser.stringFromQuery("/credentials/error/@status");
                errorMessage = parser.stringFromQuery("/credentials/error/@message");

                if (errStatus == null) {
                    username = parser.stringFromQuery("/credentials/userid");
                    password = parser.stringFromQuery("/credentials/password");
                    httpHeaders = parser.dictionaryFromQuery("/credentials/header", "@name");
                } else {
                    if (errStatus.equals("notentitled")) {
                        errorCode = -6;
                    } else if (errStatus.equals("expired")) {
                        errorCode = -4;
                    }
                }
            }
        }

        // If fields are empty and http headers are not set then assume an error occurred
        if (((username == null || password == null || username.length() == 0 || password.length() == 0) && (httpHeaders == null || httpHeaders.count() == 0))) {
            // Passing true fails only the pairs for the head identifier, so requests for other
            // products stay queued and the next is sent below.
            this.sendFailedNotificationWithErrorCode(errorCode, errorMessage, error, true);
        } else {
            // Success needs both a non-empty user id and password, or at least one header; headers
            // alone are enough.
            this.sendSuccessfulNotificationWithUsername(username, password, httpHeaders);
        }

        // Check for next pending request
        this.processPendingCredentialRequests();
    }

    /**
     * Every queued pair with the head's identifier gets the same credentials, e.g. queue
     * [A,h1,B,h2,A,h3] runs h1 and h3 and leaves [B,h2].
     */
    private void sendSuccessfulNotificationWithUsername(String username, String password, Dictionary headers) {
        // Notify UI of success
        if (this.pendingCredentialsRequests != null && this.pendingCredentialsRequests.size() > 0)
        {
            String successfulProductIdentifier = (String)this.pendingCredentialsRequests.get(0);
            for (int i = 0; i < this.pendingCredentialsRequests.size();)
            {
                // Get unique identifier and completion handler
                String productIdentifier = (String)this.pendingCredentialsRequests.get(i);

                // Notify completion handler
                if (productIdentifier.equals(successfulProductIdentifier))
                {
                    AuthCompletionHandler block = (AuthCompletionHandler)this.pendingCredentialsRequests.get(i + 1);

                    // The handler runs before its pair is removed; a request it queues is
                    // appended, and one for the same identifier is served later in this same loop.
                    block.run(productIdentifier, username, password, headers, null);

                    // Remove this pending request
                    this.pendingCredentialsRequests.remove(i);
                    // After the first removal the handler has shifted into index i, so removing at
                    // i again drops it, and i stays put to examine the next pair.
                    this.pendingCredentialsRequests.remove(i);
                }
                else
                {
                    i += 2;
                }
            }
        }
    }

    /**
     * The error object is built once and shared by every handler that this call fails.
     */
    private void sendFailedNotificationWithErrorCode(int code, String message, Exception originalError, boolean recoverable) {
        if (this.pendingCredentialsRequests != null && this.pendingCredentialsRequests.size() > 0) {
            Exception error = errorForErrorCode(code, message, originalError);
            String failedProductIdentifier = (String)this.pendingCredentialsRequests.get(0);

            for (int i = 0; i < this.pendingCredentialsRequests.size();) {
                // Get unique identifier and completion handler
                String productIdentifier = (String)this.pendingCredentialsRequests.get(i);

                // Generate error and notify completion handler
                if (!recoverable || productIdentifier.equals(failedProductIdentifier)) {
                    AuthCompletionHandler block = (AuthCompletionHandler) this.pendingCredentialsRequests.get(i + 1);

                    block.run(productIdentifier, null, null, null, (AuthError) error);

                    // Remove this pending request
                    this.pendingCredentialsRequests.remove(i);
                    this.pendingCredentialsRequests.remove(i);
                } else {
                    // Non-matching pairs are skipped by advancing two entries, keeping identifier
                    // and handler aligned.
                    i += 2;
                }
            }
        }
    }

    private void sendPendingLoginNotification() {
        if (this.pendingLoginCompletion != null) {
            // Reports only the final flag: null if active, otherwise a generic -1 error without a
            // message.
            this.pendingLoginCompletion.run(this.subscriptionActive ? null : this.errorForErrorCode(-1, null, null));

            this.setPendingLoginCompletion(null);
        }
    }

    private void sendPendingLoginNotificationWithError(AuthError error) {
        if (this.pendingLoginCompletion != null) {
            this.pendingLoginCompletion.run(error);

            this.setPendingLoginCompletion(null);
        }
    }

    /**
     * Wraps the code, the optional server message and the underlying exception for handlers.
     */
    private AuthError errorForErrorCode(int code, String message, Exception originalError) {
        return new AuthError(code, message, originalError);
    }

    /**
     * Every call in this class passes null for identifier and extra, so posted dictionaries hold
     * only the "provider" and "type" entries.
     */
    private static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, String changeIdentifier, Object extra) {
        Dictionary notificationDictionary = new Dictionary();

        notificationDictionary.setObject("Pugpig", "provider");

        if (changeIdentifier != null) {
            notificationDictionary.setObject(changeIdentifier, "identifier");
        }

        notificationDictionary.setObject(changeType, "type");

        if (extra != null) {
            notificationDictionary.setObject(extra, "extra");
        }

        return notificationDictionary;
    }
}
