package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.json.FFBeanSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.MissingNode;

@SuppressWarnings("unchecked")
public class ZenlaFenHttpImpl extends ZenlaFenBaseImpl {

    private static String SCRIPT_AUTH_URI = "/ff/auth";
    private static String SCRIPT_AUTH_ACTION = "action";
    private static String SCRIPT_AUTH_ACTION_GETAUTHURI = "getAuthUri";
    private static String SCRIPT_AUTH_ACTION_GETTOKEN = "getToken";
    private static String SCRIPT_AUTH_SERVICE = "scriptAuthService";
    private static String SCRIPT_AUTH_CALLBACKURI = "callbackUri";
    private static String SCRIPT_AUTH_CODEQUERY = "codeQuery";
    private static String SCRIPT_AUTH_TOKEN = "token";
    private static String SCRIPT_AUTH_SECRET = "secret";

    private Map<String, String> customHttpHeaders;
    private int simulateHttpFailureForNextCalls;

    ////////////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////////////

    public ZenlaFenHttpImpl(URI baseUri, URI sslUri) {
        super(baseUri, sslUri);
        setQueueManager(new FFQueueManagerDefaultImpl(this));
        runQueueManager();
    }

    public ZenlaFenHttpImpl(URI baseUri, URI sslUri, Object androidContext, String localQueuedOpStoreKey) {
        super(baseUri, sslUri);
        setQueueManager(new FFQueueManagerDefaultImpl(this, androidContext, localQueuedOpStoreKey));
        runQueueManager();
    }

    public ZenlaFenHttpImpl(FFQueueManager queueManager, URI baseUri, URI sslUri) {
        super(baseUri, sslUri);
        setQueueManager(queueManager);
        runQueueManager();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Getters & Setters
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public Map<String, String> getCustomHttpHeaders() {
        return customHttpHeaders;
    }

    @Override
    public void setCustomHttpHeaders(Map<String, String> customHttpHeaders) {
        this.customHttpHeaders = customHttpHeaders;
    }

    @Override
    public int getSimulateHttpFailureForNextCalls() {
        return simulateHttpFailureForNextCalls;
    }

    @Override
    public void setSimulateHttpFailureForNextCalls(int simulateHttpFailureForNextCalls) {
        this.simulateHttpFailureForNextCalls = simulateHttpFailureForNextCalls;
    }

    @Override
    public void simulateRestart() {
        FFQueueManagerDefaultImpl qm = (FFQueueManagerDefaultImpl) getQueueManager();
        if (qm.getLocalStore() == null) {
            return;
        }
        Object androidContext = qm.getLocalStore().getContext();
        String key = qm.getLocalStore().getKey();
        if (androidContext == null || key == null) {
            return;
        }

        //Forget all objects
        forgetAllObjs();
        //Logout (if logged in)
        try {
            logout();
        } catch (FFException ffe) {
        }
        //Kill the queue manager
        getQueueManager().cancelQueueProcessing();
        //Set the new queue manager
        setQueueManager(new FFQueueManagerDefaultImpl(this, androidContext, key));
        //Run the queue manager
        runQueueManager();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Script authentication API
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public URI authUriForScriptAuthService(String scriptAuthService) throws FFException {

        //Get callbackURI for service
        URI callbackUri = getCallbackUriForScriptAuthService(scriptAuthService);
        if (callbackUri == null) {
            throw new FFException("No callbackUri set for authService " + scriptAuthService);
        }

        //Prepare URL for /ff/auth REST API
        String fullUrl = null;
        URL url;
        try {
            fullUrl = getBaseUri().toString() + SCRIPT_AUTH_URI +
                    "?" + SCRIPT_AUTH_ACTION + "=" + SCRIPT_AUTH_ACTION_GETAUTHURI +
                    "&" + SCRIPT_AUTH_SERVICE + "=" + scriptAuthService +
                    "&" + SCRIPT_AUTH_CALLBACKURI + "=" + URLEncoder.encode(callbackUri.toString(), StandardCharsets.UTF_8);
            if (isDebug()) {
                System.out.println("Script Auth URI action URI = " + fullUrl);
            }
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" + fullUrl + "]", e);
        }

        //Make REST request
        FFResponseHolder ffrh = new FFResponseHolder(this, invokeHttpRequest(url));

        //Read the data returned by the action
        List objList = ffrh.getObjs();
        if (objList.size() != 1) {
            throw new FFException("Unexpected number of objects returned");
        }
        Map map = (Map) objList.get(0);

        //Extract authorizationUri value from above map
        String fullAuthUri = (String) map.get("authorizationUri");
        if (fullAuthUri == null) {
            throw new FFException("Key 'authorizationUri' not found in response object");
        }

        //Convert authorizationUri value into a URI
        URI authUri;
        try {
            authUri = new URI(fullAuthUri);
        } catch (URISyntaxException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" + fullAuthUri + "]", e);
        }

        String token = (String) map.get("token");
        String secret = (String) map.get("secret");
        if (token != null) {
            setRequestTokenForScriptAuthService(scriptAuthService, token, secret);
        }

        return authUri;
    }

    @Override
    public void retrieveAccessTokenForScriptAuthService(String scriptAuthService, URI callbackUriWithVerifier) throws FFException {
        //Get callbackURI for service
        URI callbackUri = getCallbackUriForScriptAuthService(scriptAuthService);

        //Check if passed callbackUriWithVerifier has callback as its prefix
        if (!callbackUriWithVerifier.toString().startsWith(callbackUri.toString())) {
            throw new FFException("callbackUriWithVerifier ["+callbackUriWithVerifier+"] must begin with service callbackUri [" + callbackUri.toString() + "]");
        }

        //Get the query that needs to be sent to the back-end.
        // That is, the part after the ? symbol.
        String query = callbackUriWithVerifier.getQuery();

        //Prepare URL for /ff/auth REST API
        String fullUrl = null;
        URL url;
        try {
            fullUrl = getBaseUri().toString() + SCRIPT_AUTH_URI +
                    "?" + SCRIPT_AUTH_ACTION + "=" + SCRIPT_AUTH_ACTION_GETTOKEN +
                    "&" + SCRIPT_AUTH_SERVICE + "=" + scriptAuthService +
                    "&" + SCRIPT_AUTH_CALLBACKURI + "=" + URLEncoder.encode(callbackUri.toString(), "UTF-8") +
                    "&" + SCRIPT_AUTH_CODEQUERY + "=" + URLEncoder.encode(query, "UTF-8");
            //If token and secret exist (OAuth1) then set them as well
            String token = getAuthServiceRequestToken(scriptAuthService);
            String secret = getAuthServiceRequestSecret(scriptAuthService);
            if (token != null) {
                fullUrl += "&" + SCRIPT_AUTH_TOKEN + "=" + URLEncoder.encode(token, "UTF-8");
            }
            if (secret != null) {
                fullUrl += "&" + SCRIPT_AUTH_SECRET + "=" + URLEncoder.encode(secret, "UTF-8");
            }
            clearRequestTokenForScriptAuthService(scriptAuthService);
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" + fullUrl + "]", e);
        } catch (UnsupportedEncodingException e) {
            throw new FFException("Unexpected UnsupportedEncodingException while trying to encode [" + callbackUriWithVerifier.toString() + "]", e);
        }

        //Make REST request
        FFResponseHolder ffrh = new FFResponseHolder(this, invokeHttpRequest(url));

        //Extract the token (and secret, if OAuth1) from the response
        List objList = ffrh.getObjs();
        if (objList.size() != 1) {
            throw new FFException("Unexpected number of objects returned");
        }
        Map map = (Map) objList.get(0);
        Map credential = (Map) map.get("credential");
        if (credential == null) {
            throw new FFException("Credential not found in response object");
        }
        String token = (String) credential.get("token");
        String secret = (String) credential.get("secret");
        if (token == null) {
            throw new FFException("Token not found in response object");
        }

        //Set the token (and secret, if OAuth1) for the script-auth-user to use
        setTokenForScriptAuthService(scriptAuthService, token);
        if (secret != null) {
            setSecretForScriptAuthService(scriptAuthService, secret);
        }
    }

    private Map<String, URI> authServiceCallbackUris = new HashMap<String, URI>();

    @Override
    public void setCallbackUriForScriptAuthService(String scriptAuthService, URI callbackUri) {
        authServiceCallbackUris.put(scriptAuthService, callbackUri);
    }

    @Override
    public URI getCallbackUriForScriptAuthService(String scriptAuthService) {
        return authServiceCallbackUris.get(scriptAuthService);
    }

    private Map<String, String> authServiceTokens = new HashMap<String, String>();

    @Override
    public String getTokenForScriptAuthService(String scriptAuthService) {
        return authServiceTokens.get(scriptAuthService);
    }

    @Override
    public void setTokenForScriptAuthService(String scriptAuthService, String token) {
        authServiceTokens.put(scriptAuthService, token);
    }

    private Map<String, String> authServiceSecrets = new HashMap<String, String>();

    @Override
    public String getSecretForScriptAuthService(String scriptAuthService) {
        return authServiceSecrets.get(scriptAuthService);
    }

    @Override
    public void setSecretForScriptAuthService(String scriptAuthService, String secret) {
        authServiceSecrets.put(scriptAuthService, secret);
    }

    @Override
    public void setTokenAndSecretForScriptAuthService(String scriptAuthService, String token, String secret) {
        setTokenForScriptAuthService(scriptAuthService, token);
        setSecretForScriptAuthService(scriptAuthService, secret);
    }

    @Override
    public void clearTokenForScriptAuthService(String scriptAuthService) {
        authServiceTokens.remove(scriptAuthService);
        authServiceSecrets.remove(scriptAuthService);
    }

    private Map<String, String> authServiceRequestTokens = new HashMap<String, String>();
    private Map<String, String> authServiceRequestSecrets = new HashMap<String, String>();

    // Cookie management and SSL setup
    static {
        try {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);

            //Standard SSL validation, except for the host names of trusted hosts

            // Create HostnameVerifier that approves trusted hosts and otherwise uses the default verifier
            final HostnameVerifier oldDefaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HostnameVerifier hv = new HostnameVerifier() {

                public boolean verify(String hostname, SSLSession session) {

                    // Check list of trusted host add-ins
                    if (trustedHosts.contains(hostname)) {
                        System.err.println("ZenlaFenHttpImpl: SSL verification requested for hostname " + hostname + " - approving as " + hostname + " has been set as a trusted host");
                        return true;
                    }

                    // Check if default verification passes
                    boolean verified = oldDefaultHostnameVerifier.verify(hostname, session);
                    if (!verified) {
                        System.err.println("ZenlaFenHttpImpl: SSL verification requested for hostname " + hostname + " - declining");
                        System.err.println("Use ZenlaFenHttpImpl.addTrustedHost(String hostname) to add a trusted hostname");
                    }
                    return verified;
                }
            };

            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            // Create a trust manager that validates certificate chains with the default trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            X509TrustManager[] trustManagers = new X509TrustManager[]{new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(certs, authType);
                }
            }
            };

            // Install the trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Host names whose SSL certificates are accepted whatever name they carry
    private static Set<String> trustedHosts = ConcurrentHashMap.newKeySet();

    public static void addTrustedHost(String hostname) {
        trustedHosts.add(hostname);
    }

    //Request token/secret for script-auth, used when constructing the URL for the
    // /ff/auth REST API for retrieving the access token
    protected String getAuthServiceRequestToken(String authService) {
        return authServiceRequestTokens.get(authService);
    }

    protected void setAuthServiceRequestToken(String authService, String token) {
        authServiceRequestTokens.put(authService, token);
    }

    protected String getAuthServiceRequestSecret(String authService) {
        return authServiceRequestSecrets.get(authService);
    }

    protected void setAuthServiceRequestSecret(String authService, String secret) {
        authServiceRequestSecrets.put(authService, secret);
    }

    protected void setRequestTokenForScriptAuthService(String scriptAuthService, String token, String secret) {
        setAuthServiceRequestToken(scriptAuthService, token);
        setAuthServiceRequestSecret(scriptAuthService, secret);
    }

    protected void clearRequestTokenForScriptAuthService(String authService) {
        authServiceRequestTokens.remove(authService);
        authServiceRequestSecrets.remove(authService);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Authentication API
    ////////////////////////////////////////////////////////////////////////////////

    //Internal generic register method
    private FFUser registerUser(FFUser user, String password, ZenlaFen.UserAuthDomain authDomain,
                                String authService, Map<String, String> scriptAuthCredentials) throws FFException {

        String jsonWithPassword;
        URL url;

        //Convert user to JSON and merge into a JSON object with the authDomain
        try {
            String json = user == null ? "{}" : getObjectMapper().getObjMapperForSerialization().writeValueAsString(user);
            LinkedHashMap<String, String> userMap = getObjectMapper().getStandardMapper()
                    .readValue(json, LinkedHashMap.class);
            userMap.put("authDomain", authDomain.name());

            //Set password/credential, depending on authDomain
            if (authDomain == ZenlaFen.UserAuthDomain.SCRIPT) {

                if (scriptAuthCredentials == null) {
                    //Get token for script log-in
                    scriptAuthCredentials = new HashMap<>();
                    String token = authServiceTokens.get(authService);
                    if (token == null) {
                        throw new FFException("No access token found for auth service " + authService);
                    }
                    String secret = authServiceSecrets.get(authService);
                    scriptAuthCredentials.put("token", token);
                    if (secret != null) {
                        scriptAuthCredentials.put("secret", secret);
                    }
                }

                userMap.putAll(scriptAuthCredentials);
                userMap.put("authService", authService);
            } else {
                //'non-script' authDomain
                userMap.put("password", password);
            }

            jsonWithPassword = getObjectMapper().getStandardMapper().writeValueAsString(userMap);

            url = new URL(getSslUri().toString() + "/ff/register");
        } catch (Throwable t) {
            throw new FFException("Exception [" + t.toString() + "] while preparing register request", t);
        }

        //Send registration request
        FFResponseHolder ffrh = new FFResponseHolder(this, invokeHttpRequest("POST",
                url, jsonWithPassword), "loggedInUser", user);

        //Set the user that we are registering as the currently-logged-in user - set the GUID of
        // the user to corresponding value sent back from server.
        if (user == null) {
            user = (FFUser) ffrh.getObjs().get(0);
        }
        user.setGuid(getMetaDataForObj(user).getGuid());
        setLoggedInUser(user);

        setLoggedIn(true);
        setLoggedInSessionId(ffrh.getJsonRootNode()
                .get("result")
                .get("authResult")
                .get("session")
                .get("sessionId")
                .getTextValue());

        //Must be called after setLoggedIn() has been called to indicate we are indeed logged-in
        //since a registration performed a log-in under-the-covers
        syncNotificationID();

        //Return registered user
        return getLoggedInUser();
    }

    @Override
    public FFUser registerUser(FFUser user, String password) throws FFException {
        //Default is LOCAL auth
        return registerUser(user, password, ZenlaFen.UserAuthDomain.LOCAL, null, null);
    }

    @Override
    public FFUser registerUserWithFacebookToken(FFUser user, String access_token) throws FFException {
        return registerUser(user, access_token, ZenlaFen.UserAuthDomain.FACEBOOK, null, null);
    }

    @Override
    public FFUser registerWithScriptAuthService(String scriptAuthService) throws FFException {
        return registerUser(null, null, ZenlaFen.UserAuthDomain.SCRIPT, scriptAuthService, null);
    }

    @Override
    public FFUser registerWithScriptAuthService(String scriptAuthService, Map<String, String> credentials) throws FFException {
        return registerUser(null, null, ZenlaFen.UserAuthDomain.SCRIPT, scriptAuthService, credentials);
    }

    //Internal generic log-in method
    private FFUser login(String userName, String password, ZenlaFen.UserAuthDomain authDomain, String scriptAuthService,
                         Map<String, String> scriptAuthCredentials) throws FFException {

        String json;
        URL url;
        try {
            HashMap<String, String> credentialMap = new HashMap<>();
            credentialMap.put("authDomain", authDomain.name());

            if (authDomain == ZenlaFen.UserAuthDomain.SCRIPT) {

                if (scriptAuthCredentials == null || scriptAuthCredentials.size() == 0) {
                    //Use the stored credentials for script log-in
                    scriptAuthCredentials = new HashMap<>();
                    String token = getTokenForScriptAuthService(scriptAuthService);
                    if (token == null) {
                        throw new FFException("No access token found for auth service " + scriptAuthService);
                    }
                    String secret = getSecretForScriptAuthService(scriptAuthService);
                    scriptAuthCredentials.put(SCRIPT_AUTH_TOKEN, token);
                    if (secret != null) {
                        scriptAuthCredentials.put(SCRIPT_AUTH_SECRET, secret);
                    }
                }

                credentialMap.putAll(scriptAuthCredentials);
                credentialMap.put(SCRIPT_AUTH_SERVICE, scriptAuthService);
            } else {
                credentialMap.put("userName", userName);
                credentialMap.put("password", password);
            }

            HashMap<String, Map> loginRequestMap = new HashMap<>();
            loginRequestMap.put("credential", credentialMap);
            json = getObjectMapper().getObjMapperForSerialization()
                    .writeValueAsString(loginRequestMap);

            url = new URL(getSslUri().toString() + "/ff/login");
        } catch (Throwable t) {
            throw new FFException("Exception [" + t.toString() + "] while preparing login request", t);
        }

        FFResponseHolder ffrh = new FFResponseHolder(this, invokeHttpRequest("POST",
                url, json), "loggedInUser", null);
        //Update in-memory store, and get back the 'real' object (i.e. com.foo.model.User)
        setLoggedInUser((FFUser) ffrh.getObjs().get(0));

        setLoggedIn(true);
        setLoggedInSessionId(ffrh.getJsonRootNode()
                .get("result")
                .get("authResult")
                .get("session")
                .get("sessionId")
                .getTextValue());

        //Must be called after setLoggedIn() has been called to indicate that we are indeed logged-in
        syncNotificationID();

        //Return logged-in user
        return getLoggedInUser();
    }

    @Override
    public FFUser login(String userName, String password) throws FFException {
        // Default is LOCAL auth
        return login(userName, password, ZenlaFen.UserAuthDomain.LOCAL, null, null);
    }

    @Override
    public FFUser loginWithFacebookIDAndToken(String facebookID, String access_token) throws FFException {
        // Note the username is := facebookID and password := access_token!
        return login(facebookID, access_token, ZenlaFen.UserAuthDomain.FACEBOOK, null, null);
    }

    @Override
    public FFUser loginWithScriptAuthService(String scriptAuthService) throws FFException {
        return login(null, null, ZenlaFen.UserAuthDomain.SCRIPT, scriptAuthService, null);
    }

    @Override
    public FFUser loginWithScriptAuthService(String scriptAuthService, Map<String, String> credentials) throws FFException {
        return login(null, null, ZenlaFen.UserAuthDomain.SCRIPT, scriptAuthService, credentials);
    }

    @Override
    public void logout() throws FFException {
        if (!isLoggedIn()) {
            throw new FFException("Cannot logout - not currently logged in!");
        }

        URL url;
        try {
            url = new URL(getSslUri().toString() + "/ff/logout");
        } catch (Throwable t) {
            throw new FFException("Exception [" + t.toString() + "] while preparing logout request", t);
        }

        new FFResponseHolder(this, invokeHttpRequest("POST",
                url, null));
        setLoggedIn(false);
        setLoggedInUser(null);
        setLoggedInSessionId(null);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // ACL API
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    //Implement by PUTting to urls in the form:
    //  http://<server>/<domain>[/<collection>/<guid>]/ffACL
    //The JSON payload sent in the PUT request is structured like:
    //  { readUsers:[<userguid1>, <userguid2>], readGroups:[<groupguid1>], writeUsers:[...], writeGroups:[...] }
    public void setPermission(Object obj, List<FFUser> readUsers, List<FFUserGroup> readGroups,
                              List<FFUser> writeUsers, List<FFUserGroup> writeGroups) throws FFException {

        //Payload will be a JSON object being a map of readUsers, readGroups, writeUsers and writeGroups
        //If the object is nil/undefined, we must throw an exception
        FFMetaData ffmd = getMetaDataOrThrowException(obj);

        HashMap<String, List<String>> requestMap = new HashMap<>();
        requestMap.put("readUsers", getGuids(readUsers));
        requestMap.put("readGroups", getGuids(readGroups));
        requestMap.put("writeUsers", getGuids(writeUsers));
        requestMap.put("writeGroups", getGuids(writeGroups));

        //Serialise request map
        String json;
        URL url;
        try {
            json = getObjectMapper().getObjMapperForSerialization().writeValueAsString(requestMap);
            url = new URL(getBaseUri().toString() + ffmd.getFfUrl() + "/ffACL");
        } catch (Throwable t) {
            throw new FFException("Exception [" + t.toString() + "] while preparing setPermission request", t);
        }

        //Invoke request => PUT to url
        //No error is expected to be thrown; if status code not in 200 range, an exception will be thrown from
        // FFResponseHolder
        new FFResponseHolder(this, invokeHttpRequest("PUT",
                url, json));

    }

    @Override
    //Implement by PUTting to urls in the form:
    //  http://<server>/<domain>[/<collection>/<guid>]/ffACL
    //Format of the JSON payload send in the PUT request must be an empty JSON object:
    //  {}
    public void setDefaultPermission(Object obj) throws FFException {
        //If the object is blank or null, we must throw an exception
        FFMetaData ffmd = getMetaDataOrThrowException(obj);

        //Prepare url
        URL url;
        try {
            url = new URL(getBaseUri().toString() + ffmd.getFfUrl() + "/ffACL");
        } catch (Throwable t) {
            throw new FFException("Exception [" + t.toString() + "] while preparing setPermission request", t);
        }

        //Invoke request => PUT to url
        //No error is expected to be thrown; if status code not in 200 range, an exception will be thrown from
        // FFResponseHolder
        new FFResponseHolder(this, invokeHttpRequest("PUT",
                url, "{}"));

    }


    ////////////////////////////////////////////////////////////////////////////////
    // CRUDQ API
    ////////////////////////////////////////////////////////////////////////////////

    //Serialize an object into JSON; throws an IOException if the obj is holding a reference
    //to a local object (FFUrl is of the form LOCAL/<guid>) for which no real
    //metadata is known yet; if a local reference has real metadata then
    //the JSON will be modified to use the actual FFUrl value
    //Returns JSON-format serialized object as a String.
    protected String serializeObj(Object obj) throws IOException {

        //Check for isLocal
        if (objectIsJsonMap(obj)) { //Only Maps will have reference fields

            //Get the "ffRefs" field, if it exists. We can do everything with raw Maps, no need to
            // know about real object class names
            Map objMap = (Map) obj;
            Object ffRefs = objMap.get("ffRefs");
            if (isDebug()) {
                System.out.println("serializeObj: Found ffRefs: " + ffRefs);
            }
            //Traverse ref fields - order is not important
            if (ffRefs != null && ffRefs instanceof List) {
                List ffRefsList = (List) ffRefs;
                for (Object ref : ffRefsList) {
                    if (ref instanceof Map) {
                        Map refMap = (Map) ref;
                        if (refMap.containsKey("url")) {
                            String urlString = (String) refMap.get("url");
                            if (urlString.startsWith("LOCAL/")) {
                                if (haveRealMetaData(urlString)) {
                                    //Replace local FFUrl with real FFUrl in JSON Map
                                    String realUrlString = getRealMetaData(urlString).getFfUrl();
                                    if (isDebug()) {
                                        System.out.println("Replacing local FFUrl [" + urlString + "] with real FFUrl [" + realUrlString + "]");
                                    }
                                    refMap.put("url", realUrlString);
                                } else {
                                    //Cannot serialize yet - nothing may be sent
                                    System.out.println("Couldn't find real metadata for urlString " + urlString);
                                    throw new IOException("Couldn't find real metadata for urlString " + urlString);
                                }
                            }
                        }
                    }
                }
            }
            //If we made it here it means the object does not hold a local FFUrl and therefore can be
            // serialized now - nothing else to do!
        }

        String serializedObj = getObjectMapper().getObjMapperForSerialization().writeValueAsString(obj);
        if (isDebug()) {
            System.out.println("serializeObj: serialized obj = " + serializedObj);
        }
        return serializedObj;
    }

    //Convenience method for getting the relative FFUrl of an object, from the metadata,
    // or from the object's JSON map if the metadata has none.
    protected String ffUrlForObj(Object obj) throws FFException {
        FFMetaData ffmd = getMetaDataForObj(obj);
        String relativeUrlString = ffmd == null ? null : ffmd.getFfUrl();
        if (relativeUrlString == null) {
            if (objectIsJsonMap(obj)) {
                relativeUrlString = (String) ((Map) obj).get("ffUrl");
                if (isDebug()) {
                    System.out.println("updateBlob: got ffUrl " + relativeUrlString + " from object JSON map");
                }
            }
            if (relativeUrlString == null) {
                //Could not find ffUrl from obj metadata or JSON map
                throw new FFException("updateBlob: No ffUrl found in parent object!");
            }
        }
        return relativeUrlString;
    }

    //Returns True if the object is a Map holding the clazz key - we attempt to discern between one of our
    // Java model objects and the standard Jackson Map.
    public static boolean objectIsJsonMap(Object obj) {
        if (!(obj instanceof Map)) {
            return false;
        } else if (!((Map) obj).containsKey("clazz")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public <T> List<T> getArrayFromUri(String uri) throws FFException {

        // Note: this implementation attaches Refs and Blobs to ALL retrieved objects

        List objList;

        //Prepare URL
        String fullUrl = null;
        URL url;
        try {
            fullUrl = getBaseUri().toString() + prefixUrlAndReplaceSpaces(uri, "resources");
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" + fullUrl + "]", e);
        }

        //Invoke request => a GET to the URL
        //A response code of not-200-group is expected to be thrown as an exception from the FFResponseHolder constructor
        try {
            FFResponseHolder ffrh = new FFResponseHolder(this, invokeHttpRequest(url));
            objList = ffrh.getObjs();
        }
        //A 404 yields an empty list
        catch (FFException ffe) {
            if (ffe.getHttpStatusCode() == 404) {
                objList = new ArrayList();
            } else {
                throw ffe;
            }
        }

        //Iterate objList and attach blobs and refs
        for (Object retrievedObj : objList) {
            attachReferencedObjects(retrievedObj);
        }

        return objList;
    }

    //Create new object at a URI. The passed object is updated with the data returned by
    // the server, its pending blobs are uploaded, and it is returned.
    @Override
    public <T> T createObjAtUri(T obj, String uri) throws FFException {

        //Simulated offline mode
        if (isSimulatingOffline()) {
            throw new FFException("Simulating offline", -1);
        }

        //Prepare URL
        String fullUrl = getBaseUri().toString() + prefixUrlAndReplaceSpaces(uri, "resources");
        URL url;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" +
                    fullUrl + "]", e);
        }

        //Serialize object to JSON
        String json;
        try {
            json = serializeObj(obj);
        } catch (IOException e) {
            throw new FFException("IO exception while serializing object for create: " + e.toString(), e);
        }

        //Invoke the request => a POST to the URL
        //Specify "obj" as the original object so that the implementation only updates that original instance and doesn't
        // create a new object just to replace the one passed in.
        //A response code of not-200-group is expected to be thrown as an exception from the FFResponseHolder constructor
        new FFResponseHolder(this, invokeHttpRequest("POST",
                url, json), null, obj);

        //Iterate thru blobs and create at server
        HashMap<String, byte[]> pendingBlobs = FFBeanSerializer.getPendingBlobs(obj);
        if (pendingBlobs != null) {
            for (String blobFieldName : pendingBlobs.keySet()) {
                byte[] blob = pendingBlobs.get(blobFieldName);
                updateBlob(blob, "application/octet-stream", obj, blobFieldName);
            }
        }

        //Return created object
        return obj;
    }

    @Override
    //Implement as a POST to a URL of the form:
    //  http://<server>/<domain>/ext/<full_path_to_ext>
    public List postObjToExtension(Object obj, String extensionUri) throws FFException {
        //Simulated offline mode
        if (isSimulatingOffline()) {
            throw new FFException("Simulating offline", -1);
        }

        //Prepare URL
        String fullUrl = getBaseUri().toString() + prefixUrlAndReplaceSpaces(extensionUri, "ext");
        URL url;
        try {
            url = new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" +
                    fullUrl + "]", e);
        }

        //Serialize object to JSON
        String json;
        try {
            json = serializeObj(obj);
        } catch (IOException e) {
            throw new FFException("IO exception while serializing object for postObjToExtension: " + e.toString(), e);
        }
        //Blobs are not sent with this request: let go of those the serializer held back
        FFBeanSerializer.getPendingBlobs(obj);

        //Invoke the request => a POST to the URL
        FFResponseHolder ffrh = new FFResponseHolder(this, invokeHttpRequest("POST",
                url, json));

        //Return objects
        return ffrh.getObjs();
    }

    //Returns an instance of T, which is the incoming instance but with modified/updated field values (from server).
    @Override
    public <T> T updateObj(T obj) throws FFException {

        //Simulated offline mode
        if (isSimulatingOffline()) {
            throw new FFException("Simulating offline", -1);
        }

        //Prepare URL
        String ffUrl = ffUrlForObj(obj);
        URL url;
        try {
            url = new URL(getBaseUri().toString() + ffUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to update object with " +
                    "url [" + ffUrl + "] : object was " + obj, e);
        }

        //Serialize obj into JSON
        String json;
        try {
            json = serializeObj(obj);
        } catch (IOException e) {
            throw new FFException("IO exception while serializing object for update: " + e.toString(), e);
        }
        //Blobs are not sent with this request: let go of those the serializer held back
        FFBeanSerializer.getPendingBlobs(obj);

        //Invoke the request => a PUT to the URL
        //Specify "obj" as the original object so that the implementation only updates that original instance
        //and doesn't create a new object just to replace the one passed in.
        //A response code of not-200-group is expected to be thrown as an exception from the FFResponseHolder constructor
        new FFResponseHolder(this, invokeHttpRequest("PUT",
                url, json), null, obj);

        //Return the updated object
        return obj;
    }

    @Override
    public void updateBlob(byte[] data, String mimeType, Object parentObj, String fieldName) throws FFException {

        //Simulated offline mode
        if (isSimulatingOffline()) {
            throw new FFException("Simulating offline", -1);
        }

        if (isDebug()) {
            System.out.println("Putting BLOB " + fieldName + " length " + data.length + " mimeType " + mimeType);
        }

        //Prepare URL
        URL blobUrl = null;
        try {
            blobUrl = new URL(getBaseUri().toString() + ffUrlForObj(parentObj) + "/" + fieldName);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to create URL from [" +
                    blobUrl + "]", e);
        }

        //Invoke request
        HttpURLConnection hc = invokeHttpRequestPutBlob(blobUrl, data, mimeType);
        FFResponseHolder ffrh = new FFResponseHolder(this, hc);

        if (isDebug()) {
            System.out.println("Received response " + ffrh.getObjs() + " from BLOB PUT");
        }

    }

    @Override
    public <T> void deleteObj(T obj) throws FFException {

        //Simulated offline mode
        if (isSimulatingOffline()) {
            throw new FFException("Simulating offline", -1);
        }

        //Prepare URL
        String ffUrl = ffUrlForObj(obj);
        URL url;
        try {
            url = new URL(getBaseUri().toString() + ffUrl);
        } catch (MalformedURLException e) {
            throw new FFException("Unexpected MalformedURLException while trying to delete object with " +
                    "url [" + ffUrl + "] : object was " + obj, e);
        }

        if (isDebug()) {
            System.out.println("Going to delete object at " + ffUrl);
        }

        //Invoke the request => a DELETE to the URL
        //No data is expected to be returned, except in an exception for a non-200-group status code
        new FFResponseHolder(this, invokeHttpRequest("DELETE",
                url), null, obj);

        //Remove object metadata for this object and the object.
        if (isDebug()) {
            System.out.println("Going to remove metadata and clear cache for " + ffUrl);
        }
        forgetObj(obj);
    }

    //Retrieve all objects from a grab bag
    //Implement as a request to ff:http://<server>/<domain>[/<collection>/{<guid>}/<grabBagName>  (*)
    @Override
    public <T> List<T> grabBagGetAll(Object parentObj, String gbName) throws FFException {
        return grabBagGetAllForQuery(parentObj, gbName, null);
    }

    //Retrieve subset of objects from a grab bag, selected via a query expression
    //Implement as a request to ff:http://<server>/<domain>[/<collection>/{<guid>}/<grabBagName>/(<query>)  (*)
    @Override
    public <T> List<T> grabBagGetAllForQuery(Object parentObj, String gbName, String query) throws FFException {
        String grabBagRelativeUrl = getMetaDataOrThrowException(parentObj).getFfUrl() + "/" + gbName;
        if (query != null) {
            grabBagRelativeUrl += "/(" + query + ")";
        }
        return getArrayFromUri(grabBagRelativeUrl);
    }

    //Add an element to a grab bag
    //Implement as a request to ff:http://<server>/<domain>[/<collection>/{<guid>}/<grabBagName>
    // {
    //   "ffUrl" : "<ffUrl>",
    //   "AddOrRemove" : "ADD"
    // }
    @Override
    public void grabBagAdd(Object item, Object parentObj, String gbName) throws FFException {
        handleGrabBagRequest(item, parentObj, gbName, true);
    }

    //Remove an element from a grab bag
    //Implement as a request to ff:http://<server>/<domain>[/<collection>/{<guid>}/<grabBagName>
    // {
    //   "ffUrl" : "<ffUrl>",
    //   "AddOrRemove" : "REMOVE"
    // }
    @Override
    public void grabBagRemove(Object item, Object parentObj, String gbName) throws FFException {
        handleGrabBagRequest(item, parentObj, gbName, false);
    }

    //Internal utility method for handling grab bag add and remove requests
    private void handleGrabBagRequest(Object item, Object parentObj, String gbName, boolean add) throws FFException {
        String addOrRemove = add ? "ADD" : "REMOVE";

        //Get grab bag url
        String grabBagRelativeUrl = getMetaDataOrThrowException(parentObj).getFfUrl() + "/" + gbName;
        //Get item url
        String itemUrl = getMetaDataOrThrowException(item).getFfUrl();

        //Prepare payload
        String json;
        URL url;
        try {
            HashMap<String, String> requestMap = new HashMap<>();
            requestMap.put("ffUrl", itemUrl);
            requestMap.put("AddOrRemove", addOrRemove);

            //Serialize payload
            json = getObjectMapper().getObjMapperForSerialization().writeValueAsString(requestMap);

            //Prepare url
            url = new URL(getBaseUri().toString() + grabBagRelativeUrl);
        } catch (Throwable t) {
            throw new FFException("Exception [" + t.toString() + "] while preparing grabBag" + addOrRemove + " request", t);
        }

        //Make request
        new FFResponseHolder(this, invokeHttpRequest("POST",
                url, json));
    }

    //Internal utility method for invoking HTTP request
    private HttpURLConnection invokeHttpRequest(URL url) throws FFException {
        return invokeHttpRequest("GET", url, null);
    }

    private HttpURLConnection invokeHttpRequest(String method, URL url) throws FFException {
        return invokeHttpRequest(method, url, null);
    }

    private HttpURLConnection invokeHttpRequest(String method, URL url, String json) throws FFException {
        return invokeHttpRequest(method, url, json, null);
    }

    private HttpURLConnection invokeHttpRequest(String method, URL url, String json, Map<String, String> customHeaders) throws FFException {

        //Simulate HTTP failures for the configured number of next calls
        int fail = getSimulateHttpFailureForNextCalls();

        if (fail > 0) {
            fail--;
            setSimulateHttpFailureForNextCalls(fail);
            System.out.println("Simulating HTTP Request Failure for HTTP " + method + " to " + url +
                    " with payload " + json);
            System.out.println("Next " + fail + " calls will fail as well");
            throw new FFException("Simulating HTTP request failure", 400);
        }

        if (isDebug()) {
            System.out.println(new Date() + " Sending HTTP " + method + " to " + url + " with payload " + json);
        }

        try {
            HttpURLConnection hc = (HttpURLConnection) url.openConnection();
            hc.setConnectTimeout(getTimeoutInMilliseconds());
            hc.setRequestMethod(method);
            addCustomHeadersToHttpRequest(hc, customHeaders);
            if (json != null) {
                //Fixed length must be the byte length of the encoded payload
                byte[] body = json.getBytes("UTF-8");
                hc.setDoOutput(true);
                hc.setFixedLengthStreamingMode(body.length);
                hc.setRequestProperty("Content-Type", "application/json");
                OutputStream out = new BufferedOutputStream(hc.getOutputStream());
                out.write(body);
                out.close();
            }
            return hc;
        } catch (Throwable t) {
            throw new FFException("Failed to invokeHttpRequest: " + t.toString(), t);
        }
    }

    private HttpURLConnection invokeHttpRequestPutBlob(URL url, byte[] blob, String mimeType) throws FFException {
        if (isDebug()) {
            System.out.println(new Date() + " Sending HTTP PUT to " + url + " with payload length " +
                    (blob == null ? 0 : blob.length));
        }

        try {
            HttpURLConnection hc = (HttpURLConnection) url.openConnection();
            hc.setRequestMethod("PUT");
            addCustomHeadersToHttpRequest(hc, null);
            hc.setDoOutput(true);
            hc.setFixedLengthStreamingMode(blob.length);
            if (mimeType == null) {
                // Default to a generic binary content type
                mimeType = "application/octet-stream";
            }
            hc.setRequestProperty("Content-Type", mimeType);
            OutputStream out = new BufferedOutputStream(hc.getOutputStream());
            out.write(blob);
            out.close();
            return hc;
        } catch (Throwable t) {
            throw new FFException("Failed to invokeHttpRequest: " + t.toString(), t);
        }
    }

    private void addCustomHeadersToHttpRequest(HttpURLConnection hc, Map<String, String> customHeaders) {
        if (getCustomHttpHeaders() != null || customHeaders != null) {

            if (isDebug()) {
                System.out.println("invokeHttpRequest: Setting custom headers");
            }
            //Preference custom headers passed in, over global custom headers
            Map<String, String> headers = customHeaders != null ? customHeaders : getCustomHttpHeaders();
            for (String headerKey : headers.keySet()) {
                String headerVal = headers.get(headerKey);
                if (isDebug()) {
                    System.out.println("invokeHttpRequest: Custom header [" + headerKey + " = " + headerVal + "]");
                }
                hc.setRequestProperty(headerKey, headerVal);
            }
        }
    }

    //Internal utility method for managing references from and blobs for objects retrieved
    // from the server. Here, we can implement the auto-load policy which restricts
    // the amount of data retrieved and populated in object graphs.
    private void attachReferencedObjects(Object obj) throws FFException {
        loadRefsForObj(obj, isAutoLoadRefs());

        //BLOBs are loaded only if auto-loading of blobs is enabled
        if (isAutoLoadBlobs()) {
            loadBlobsForObj(obj);
        }
    }

    @Override
    public void loadRefsForObj(Object obj) throws FFException {
        loadRefsForObj(obj, true);
    }

    //Attach FFO references to the object; if forceLoad is false only
    // objects already in the local cache are attached
    public void loadRefsForObj(Object obj, boolean forceLoad) throws FFException {
        FFMetaData ffmd = getMetaDataForObj(obj);

        if (ffmd != null) {
            ArrayList<FFRef> ffRefs = ffmd.getFfRefs();
            if (ffRefs != null && ffRefs.size() > 0) {
                for (FFRef ref : ffRefs) {
                    String refName = ref.getName();
                    if (isDebug()) {
                        System.out.println("Found reference " + ref + " after de-serialization");
                    }
                    //We only care about FFO references, not BLOB references
                    if (ref.getType().equals("FFO")) {
                        String setterName = "set" + refName.substring(0,1).toUpperCase() + refName.substring(1);

                        //Either load the object, or get a pre-loaded object from local cache
                        Object deRefObj = getFromCache(ref.getUrl());
                        if (deRefObj == null && forceLoad) {
                            //Object does not exist in cache, so load from URI
                            deRefObj = getObjFromUri(ref.getUrl());
                        }

                        if (deRefObj != null) {
                            //Invoke setter method
                            Method setter;
                            try {
                                setter = obj.getClass().getMethod(setterName, deRefObj.getClass());
                            } catch (NoSuchMethodException e) {
                                System.err.println("Could not find setter method " + setterName + "(" +
                                        deRefObj.getClass().getName() + ") for reference " + ref.toString() + " of object " + obj);
                                continue;
                            }
                            try {
                                setter.invoke(obj, deRefObj);
                            } catch (Throwable t) {
                                throw new FFException("Failed to invoke setter method " + setterName + "(" +
                                        deRefObj.getClass().getName() + ")" +
                                        " for reference " + ref.toString() + " of object " + obj, t);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    //Load all BLOB references of an object and set them via the matching byte[] setters
    public void loadBlobsForObj(Object obj) throws FFException {
        FFMetaData ffmd = getMetaDataForObj(obj);
        if (ffmd != null) {
            ArrayList<FFRef> ffRefs = ffmd.getFfRefs();
            if (ffRefs != null && ffRefs.size() > 0) {
                for (FFRef ref : ffRefs) {
                    String refName = ref.getName();
                    if (isDebug()) {
                        System.out.println("Found reference " + ref + " after de-serialization");
                    }
                    //We only care about BLOB references
                    if (ref.getType().equals("FFB")) {
                        //This is a GET on a URL derived from the FFUrl for the object
                        HttpURLConnection hc;
                        String urlString = null;
                        try {
                            urlString = getBaseUri().toString() +
                                    ffmd.getFfUrl() +
                                    "/" + ref.getName();
                            hc = invokeHttpRequest(new URL(urlString));
                        } catch (MalformedURLException e) {
                            throw new FFException("Malformed URL exception from urlString [" +
                                    urlString + "] while attempting to retrieve blob", e);
                        }
                        //A blob is identified by any content-type except "application/json"!
                        String contentType = hc.getContentType();
                        if (isDebug()) {
                            System.out.println("Received BLOB response entity: content-type " + contentType + " content-length " + hc.getContentLength());
                        }
                        if (contentType.equalsIgnoreCase("application/json")) {
                            //A JSON response means the blob could not be retrieved
                            throw new FFException("Failed to retrieve blob");
                        }
                        //We have a BLOB - extract byte array and set on object
                        String setterName = "set" +
                                refName.substring(0,1).toUpperCase() +
                                refName.substring(1);
                        //Find the corresponding setter method
                        Method setter;
                        try {
                            setter = obj.getClass().getMethod(setterName, byte[].class);
                        } catch (NoSuchMethodException e) {
                            System.err.println("Could not find setter method " + setterName + "(byte[]) for reference " + ref.toString() + " of object " + obj);
                            continue;
                        }

                        byte[] retVal;
                        try {
                            InputStream is = new BufferedInputStream(hc.getInputStream());
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            int nRead;
                            byte[] data = new byte[1024];
                            while ((nRead = is.read(data, 0, data.length)) != -1) {
                              buffer.write(data, 0, nRead);
                            }
                            buffer.flush();
                            retVal = buffer.toByteArray();
                            buffer.close();
                        } catch (Throwable e) {
                            throw new FFException("Exception while retrieving BLOB: " + e.toString(), e);
                        }

                        //Invoke setter method
                        try {
                            setter.invoke(obj, retVal);
                        } catch (Throwable t) {
                            throw new FFException("Failed to invoke setter method " + setterName + "(byte[])" +
                                    " for reference " + ref.toString() + " of object " + obj, t);
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Internal utility classes
    ////////////////////////////////////////////////////////////////////////////////

    //Utility class that represents a 'stateful' REST response, i.e. a
    // canonically-formatted result from the ZenlaFen server in the
    // form [<references>], result:[ffObjs]

    public static class FFResponseHolder {
        private HttpURLConnection httpURLConnection;
        private JsonNode jsonRootNode; //JSON at root level of HTTP response
        private int httpStatusCode;
        private List<Object> objs;
        private String statusMessage;

        private ZenlaFenHttpImpl ff;

        //Sometimes the JSON result field may not be the object itself, but
        // a JSON object holding some fields, one of which is the object we
        // are after, e.g. login has token, session ID and possibly other
        // details returned so the field containing the actual ffObj must be
        // called out.
        public FFResponseHolder(ZenlaFenHttpImpl ff, HttpURLConnection hc, String responseFieldName, Object original) throws FFException {
            this.httpURLConnection = hc;
            this.ff = ff;
            try {

                //Interrogate status code
                try {
                    this.httpStatusCode = hc.getResponseCode();
                    if (ff.isDebug()) {
                        System.out.println("Received HTTP response code " + this.httpStatusCode);
                    }
                } catch (IOException e) {
                    throw new FFException("Unable to read http response code - " + e.toString(), e);
                }

                int statusCodeGroup = this.httpStatusCode / 100;
                boolean isErrorResponse = (statusCodeGroup == 4 || statusCodeGroup == 5);
                //Retrieve the entity for error-group codes, else the input stream
                BufferedInputStream is;
                try {
                    if (isErrorResponse) {
                        is = new BufferedInputStream(hc.getErrorStream());
                    } else {
                        is = new BufferedInputStream(hc.getInputStream());
                    }
                } catch (IOException e) {
                    throw new FFException("No response body - " + e.toString(), e);
                }

                if (this.httpStatusCode == 401) {
                    throw new FFException("Authentication failed", 401);
                }

                //Map the response (an InputStream) to a JsonNode tree
                String responseJson = null;
                try {
                    responseJson = ff.convertStreamToString(is);
                    if (ff.isDebug()) {
                        System.out.println("Got response: [" + responseJson + "]");
                    }
                    ObjectMapper mapper = ff.getObjectMapper().getObjMapperForDeserialization();
                    jsonRootNode = mapper.readValue(responseJson, JsonNode.class);
                    statusMessage = mapper.readValue(jsonRootNode.path("statusMessage"),
                            String.class);
                } catch (IOException e) {
                    //An error status that came with an unreadable body is still the server's answer
                    throw new FFException("IOException [" + e.toString() + "] processing HTTP response [" + responseJson + "]", e,
                            isErrorResponse ? this.httpStatusCode : -1);
                }

                if (isErrorResponse) {
                    throw new FFException("HTTP request returned with error status; message: " + statusMessage + ", status code: " + this.httpStatusCode, this.httpStatusCode);
                }

                //Read references and resolve/bind into POJOs
                JsonNode referencesNode = jsonRootNode.get("references");
                if (referencesNode != null) {
                    if (!referencesNode.isArray()) {
                        throw new FFException("Bad response - 'references' field should be an array but is not");
                    }
                    Iterator<JsonNode> elements = referencesNode.getElements();
                    int i = 1;
                    while (elements.hasNext()) {
                        JsonNode next = elements.next();
                        if (ff.isDebug()) {
                            System.out.println("Binding object number " + (i++) + " from the references array in the HTTP response");
                        }
                        bindObjectFromNode(null, next);
                    }
                }

                //Read "result" and resolve/bind into POJOs
                JsonNode resultNode = jsonRootNode.get("result");
                if (resultNode == null) {
                    throw new FFException("Bad response - did not find required JSON field 'result'");
                }

                if (responseFieldName != null) {
                    resultNode = resultNode.path(responseFieldName);
                    if (resultNode == MissingNode.getInstance()) {
                        throw new FFException("Bad response - did not find required JSON field '" + responseFieldName + "'");
                    }
                }

                objs = new ArrayList<>();
                if (resultNode.isArray()) {
                    Iterator<JsonNode> elements = resultNode.getElements();
                    int i = 1;
                    while (elements.hasNext()) {
                        JsonNode next = elements.next();
                        if (ff.isDebug()) {
                            System.out.println("Binding object number " + (i++) + " from array");
                        }
                        objs.add(bindObjectFromNode(original, next));
                    }
                } else {
                    objs.add(bindObjectFromNode(original, resultNode));
                }


                //Read grabBagItems and set grab bag arrays
                JsonNode parentUrlsNode = jsonRootNode.get("grabBagItems");
                if (parentUrlsNode != null) {
                    if (!parentUrlsNode.isObject()) {
                        throw new FFException("Bad response - 'grabBagItems' field should be a JSON object but is not");
                    }
                    //Iterate thru all parent urls
                    Iterator<String> parentUrlIterator = parentUrlsNode.getFieldNames();
                    while (parentUrlIterator.hasNext()) {
                        String parentUrl = parentUrlIterator.next();
                        //Find local object
                        Object parentObj = this.ff.getFromCache(parentUrl);
                        if (parentObj == null) {
                            System.out.println("WARNING: While processing grabBagItems: referring object " +
                                    parentUrl + " not found in local cache");
                            continue;
                        }
                        //This is an object where keys, values are grab bag names and arrays of grab bag elements respectively
                        JsonNode grabBagNamesNode = parentUrlsNode.get(parentUrl);
                        if (grabBagNamesNode == null || !grabBagNamesNode.isObject()) {
                            throw new FFException("Bad response - fields of grabBagItems object should be JSON objects but this is not: " + grabBagNamesNode);
                        }
                        //Iterate thru all grab bag names
                        Iterator<String> grabBagNamesIterator = grabBagNamesNode.getFieldNames();
                        while (grabBagNamesIterator.hasNext()) {
                            String grabBagName = grabBagNamesIterator.next();
                            String setterName = "set" + grabBagName.substring(0,1).toUpperCase() + grabBagName.substring(1);
                            //This is an array that we create for the grab bag
                            List grabBagItems;
                            try {
                                Method setter = parentObj.getClass().getMethod(setterName, List.class);
                                grabBagItems = new ArrayList();
                                setter.invoke(parentObj, grabBagItems);
                            } catch (Exception e) {
                                System.out.println("WARNING: Failed to invoke " + setterName + " on object of class " + parentObj.getClass().getName() + " with " + e.getMessage() + " - ignoring this grab bag");
                                continue;
                            }
                            //This is the JSON array listing items in the grab bag
                            JsonNode grabBagItemsNode = grabBagNamesNode.get(grabBagName);
                            if (grabBagItemsNode == null || !grabBagItemsNode.isArray()) {
                                throw new FFException("Bad response - fields of grabBagItems object should be JSON arrays but this is not: " + grabBagItemsNode);
                            }
                            //Iterate thru all items in an array
                            Iterator<JsonNode> grabBagItemsIterator = grabBagItemsNode.getElements();
                            while (grabBagItemsIterator.hasNext()) {
                                String grabBagItemUrl = grabBagItemsIterator.next().getTextValue();
                                if (this.ff.isDebug()) {
                                    System.out.println("Object " + parentUrl + " grabBagName " + grabBagName + " item " + grabBagItemUrl);
                                }
                                Object grabBagItem = this.ff.getFromCache(grabBagItemUrl);
                                if (grabBagItem == null) {
                                    System.out.println("WARNING: grab bag item " + grabBagItemUrl + " not found in local cache");
                                    continue;
                                }
                                grabBagItems.add(grabBagItem);
                            }
                        }
                    }
                }

                if (ff.isDebug()) {
                    System.out.println("Parsed response: " + objs);
                }
            } catch (FFException e) {
                throw e;
            } catch (Throwable t) {
                throw new FFException("Failed to process response: " + t.toString(), t, -1);
            }
        }

        //See constructor above
        public FFResponseHolder(ZenlaFenHttpImpl ff, HttpURLConnection hc) throws FFException {
            this(ff, hc, null, null);
        }

        //Bind the JSON node subtree into a POJO, registering its metadata and caching it
        private Object bindObjectFromNode(Object original, JsonNode objNode) throws IOException, FFException {

            //Check for a "clazz" field
            JsonNode clazzNode = objNode.get("clazz");
            ObjectMapper mapper;
            boolean usingStandardMapper;
            if (clazzNode == null || clazzNode.equals(MissingNode.getInstance())) {
                usingStandardMapper = true;
                mapper = ff.getObjectMapper().getStandardMapper();
            } else {
                usingStandardMapper = false;
                mapper = ff.getObjectMapper().getObjMapperForDeserialization();
            }

            Object obj = original;
            //If this is a ZenlaFen object get meta-data
            if (objNode.path("ffUrl") != MissingNode.getInstance()) {
                FFMetaData ffmd = mapper.readValue(objNode, FFMetaData.class);
                if (obj == null) {
                    //Try to retrieve the object
                    obj = ff.getFromCache(ffmd.getFfUrl());
                }
                if (obj == null) {
                    //Create a bean with the desired class
                    obj = mapper.readValue(objNode, Object.class);
                } else {
                    //Update original object - if it's a Map then the
                    //initial mapper we used dropped the "clazz"
                    //field and needs to be replaced with a vanilla Jackson one here.
                    if (objectIsJsonMap(obj) && !usingStandardMapper) {
                        mapper = ff.getObjectMapper().getStandardMapper();
                    }
                    mapper.readerForUpdating(obj).readValue(objNode);
                }
                ff.setMetaDataForObj(ffmd, obj);
                //Add to cache, if not present
                ff.addToCache(ffmd.getFfUrl(), obj);
                if (obj instanceof FFUser) {
                    ((FFUser) obj).setFF(ff);
                }
                if (obj instanceof FFUserGroup) {
                    ((FFUserGroup) obj).setFF(ff);
                }
            } else {
                obj = mapper.readValue(objNode, Object.class);
            }

            return obj;
        }

        public HttpURLConnection getConnection() {
            return httpURLConnection;
        }

        public JsonNode getJsonRootNode() {
            return jsonRootNode;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public List getObjs() {
            return objs;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }
}
