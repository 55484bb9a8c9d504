/*
 * Checks sign-in against a BackEndStub. It covers user name and password, a Facebook id and token,
 * a script auth service reached through a browser redirect, and the notification id kept in step
 * at each login. statusOf turns an expected FFException into its HTTP status, so a test can assert
 * the status or only that the call failed. assertLoggedOut checks that login state, user and
 * session id are all cleared.
 */
package com.zenlafen.ffef.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFNotificationID;
import com.zenlafen.ffef.FFUser;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.BackEndStub;

public class SignInTest {
    private BackEndStub stub;
    private ZenlaFenHttpImpl ff;

    @Before
    public void startStub() throws Exception {
        // The stub picks a free port; the same app URI is passed for both constructor arguments.
        stub = new BackEndStub(0).start();
        URI appUri = new URI("http://localhost:" + stub.getPort() + "/NSRelational");
        ff = new ZenlaFenHttpImpl(appUri, appUri);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static FFUser user(String userName) {
        FFUser user = new FFUser();
        user.setUserName(userName);
        return user;
    }

    /**
     * Returns the status of the FFException the call throws and fails the test if nothing is
     * thrown. The trailing return only satisfies the compiler, since fail throws.
     */
    private static int statusOf(ThrowingCall call) {
        try {
            call.run();
        } catch (FFException e) {
            return e.getHttpStatusCode();
        }
        fail("no FFException");
        return 0;
    }

    /**
     * Runnable cannot throw the checked FFException, hence this interface for the lambdas and
     * method references.
     */
    private interface ThrowingCall {
        void run() throws FFException;
    }

    private void assertLoggedOut() {
        assertFalse(ff.isLoggedIn());
        assertNull(ff.getLoggedInUser());
        assertNull(ff.getLoggedInSessionId());
    }

    @Test(timeout = 30000)
    public void registersLogsOutAndLogsInWithUserNameAndPassword() throws Exception {
        FFUser registered = ff.registerUser(user("alice"), "secret");
        // The guid in the returned user matches the guid in its server metadata.
        String guid = ff.getMetaDataForObj(registered).getGuid();
        assertEquals(guid, registered.getGuid());
        String firstSession = ff.getLoggedInSessionId();
        assertNotNull(firstSession);
        assertTrue(ff.isLoggedIn());

        ff.logout();
        assertLoggedOut();
        // A wrong password gives 401 and leaves no partial login behind.
        assertEquals(401, statusOf(() -> ff.login("alice", "wrong")));
        assertLoggedOut();

        FFUser loggedIn = ff.login("alice", "secret");
        assertTrue(ff.isLoggedIn());
        assertEquals(guid, loggedIn.getGuid());
        assertEquals("alice", loggedIn.getUserName());
        assertEquals(loggedIn, ff.getLoggedInUser());
        assertNotNull(ff.getLoggedInSessionId());
        // Each login gets a new session id.
        assertNotEquals(firstSession, ff.getLoggedInSessionId());

        ff.logout();
        assertLoggedOut();
        // Logging out twice must throw; the status itself is not checked.
        statusOf(ff::logout); // not logged in any more: throws
    }

    @Test(timeout = 30000)
    public void registersAndLogsInWithFacebookIdAndToken() throws Exception {
        String guid = ff.registerUserWithFacebookToken(user("fbUser"), "fb-token").getGuid();
        assertNotNull(guid);
        ff.logout();

        // Logging in by Facebook id with the same token returns the account registered above.
        FFUser loggedIn = ff.loginWithFacebookIDAndToken("100042", "fb-token");
        assertEquals(guid, loggedIn.getGuid());
        assertEquals("fbUser", loggedIn.getUserName());
        assertNotNull(ff.getLoggedInSessionId());
    }

    // Opens the authorization URI as a browser would and returns where it redirects to
    private static URI openAsBrowser(URI authUri) throws Exception {
        HttpURLConnection hc = (HttpURLConnection) authUri.toURL().openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        hc.setInstanceFollowRedirects(false);
        assertEquals(302, hc.getResponseCode());
        return new URI(hc.getHeaderField("Location"));
    }

    @Test(timeout = 30000)
    public void registersAndLogsInThroughTheScriptAuthService() throws Exception {
        // Carries its own query parameters, which the redirect back to the app must keep.
        URI callback = new URI("http://app.example/callback?from=app&lang=en");
        ff.setCallbackUriForScriptAuthService("svc", callback);
        URI redirect = openAsBrowser(ff.authUriForScriptAuthService("svc"));
        try {
            // The same query on a different host and path must be refused, because the redirect is
            // checked against the registered callback.
            ff.retrieveAccessTokenForScriptAuthService("svc", new URI("http://other.example/callback?" + redirect.getQuery()));
            fail("a foreign callback URI was accepted");
        } catch (FFException expected) {
        }
        // The real redirect is accepted and the token is kept for "svc".
        ff.retrieveAccessTokenForScriptAuthService("svc", redirect);
        String token = ff.getTokenForScriptAuthService("svc");
        assertNotNull(token);

        // Registering with the stored token also logs the new user in.
        FFUser registered = ff.registerWithScriptAuthService("svc");
        assertNotNull(registered.getGuid());
        assertEquals(registered, ff.getLoggedInUser());
        ff.logout();
        assertEquals(registered.getGuid(), ff.loginWithScriptAuthService("svc").getGuid());
        ff.logout();

        // The same account given as a credentials map, and a second one set with the setters
        assertEquals(registered.getGuid(), ff.loginWithScriptAuthService("svc", Map.of("token", token)).getGuid());
        ff.logout();
        // A different token registers a second, different account.
        String other = ff.registerWithScriptAuthService("svc", Map.of("token", "other-token")).getGuid();
        assertNotEquals(registered.getGuid(), other);
        ff.logout();
        // A token and secret set directly are used by the next login.
        ff.setTokenAndSecretForScriptAuthService("svc", "other-token", "other-secret");
        assertEquals(other, ff.loginWithScriptAuthService("svc").getGuid());
    }

    @Test(timeout = 30000)
    public void syncsTheNotificationIdAtEachLogin() throws Exception {
        FFNotificationID notificationID = new FFNotificationID();
        notificationID.setIdType("push");
        notificationID.setIdValue("device-1");
        // Set before registering, so it is stored at the first login.
        ff.setNotificationID(notificationID);
        ff.registerUser(user("bob"), "pw");
        assertEquals(1, ff.getArrayFromUri("/FFNotificationID").size());

        ff.logout();
        ff.login("bob", "pw");
        assertEquals(1, ff.getArrayFromUri("/FFNotificationID").size());
        // Still one stored id after logging in again, and objVersion 2 shows the existing id was
        // updated rather than created again.
        assertEquals(2, ff.getMetaDataForObj(notificationID).getObjVersion());

        ff.logout();
        ff.registerUser(user("carol"), "pw");
        assertEquals("carol", ff.getLoggedInUser().getUserName());
        // Under a new user the id is stored again, created by carol, giving two rows.
        assertEquals(ff.getLoggedInUser().getGuid(), ff.getMetaDataForObj(notificationID).getCreatedBy());
        assertEquals(2, ff.getArrayFromUri("/FFNotificationID").size());
    }
}
