/*
 * Bridges a JavaScript app to the AppAuth OpenID Connect library on Android, exposing sign-in,
 * sign-out, user info and token reads as plugin methods. Sign-in and sign-out fetch the issuer's
 * discovery document, build a request and launch a browser intent, and the result comes back
 * through an activity callback; sign-in then exchanges the returned code for tokens. Token reads
 * and sign-out go through performActionWithFreshState, which runs at most one refresh at a time
 * and makes other callers wait in a queue guarded by a lock. Persisted state, the client secret
 * and cached user info all live in the AuthStateManager instance for the plugin context, and
 * listeners learn of success, failure, cancellation, refresh and expiry through named events.
 */
package com.gardavio.autoroutes.appauth;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;
import com.gardavio.autoroutes.appauth.requests.AuthorizationRequestConfiguration;
import com.gardavio.autoroutes.appauth.requests.EndSessionRequestConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AppAuth")
public class AppAuth extends Plugin {

    private static final String TAG = "AppAuthPlugin";
    protected static final int RC_AUTH = 56561;
    protected static final int RC_END_SESSION = 56562;
    /**
     * Lock for mPendingAuthStates. The check for a running refresh and the hand-off of the queue
     * afterwards both happen inside it, so two callers cannot both start a refresh.
     */
    private final Object pendingAuthStateSyncObject = new Object();
    /**
     * Null means no refresh is in flight. A non-null list means one is running: element zero is
     * the action of the call that started it, and later elements were queued behind it. The
     * refresh error path depends on this order when it skips element zero.
     */
    private List<AuthActionWithFreshState> mPendingAuthStates = null;

    /**
     * Looked up on each use instead of being held in a field, so every method reads and writes the
     * same instance for the plugin context.
     */
    private AuthStateManager getAuthStateManager() {
        return AuthStateManager.getInstance(getContext());
    }

    @PluginMethod
    public void authorizationRequest(PluginCall call) {

        // Save original request to access later in the callback
        getBridge().saveCall(call);

        // The whole call payload is serialized to JSON and mapped by Gson onto the configuration
        // class, so the keys sent from JavaScript must match that class's field names.
        String AuthorizationRequestConfigJSON = call.getData().toString();
        AuthorizationRequestConfiguration configuration = new Gson().fromJson(AuthorizationRequestConfigJSON, AuthorizationRequestConfiguration.class);

        // Discovery runs asynchronously. The rest of the flow lives in the callback, which either
        // rejects the call or hands it to startActivityForResult.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(configuration.getIssuer()),
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(
                            @Nullable AuthorizationServiceConfiguration serviceConfiguration,
                            @Nullable AuthorizationException ex) {
                        // On failure only a fixed message reaches JavaScript; the library
                        // exception is neither logged nor passed to reject.
                        if (ex != null) {
                            Log.e(TAG, "Failed to fetch configuration, aborting authorization request.");
                            call.reject("Error while fetching authentication server configuration. Please check the supplied issuerUri");
                            return;
                        }

                        // Authorization code flow. Response type is code, and the redirect URI is
                        // parsed from the configured string.
                        AuthorizationRequest.Builder authRequestBuilder =
                                new AuthorizationRequest.Builder(
                                        serviceConfiguration,
                                        configuration.getClientId(),
                                        ResponseTypeValues.CODE,
                                        Uri.parse(configuration.getRedirectURL()));

                        authRequestBuilder.setScopes(configuration.getScopes());

                        // login_hint and ui_locales are moved from the extras into their dedicated
                        // builder setters and then removed, so they are not sent a second time as
                        // additional parameters. This changes the configuration's own map.
                        Map<String, String> additionalValues = configuration.getExtras();
                        if (additionalValues.containsKey("login_hint")) {
                            authRequestBuilder.setLoginHint(additionalValues.get("login_hint"));
                            additionalValues.remove("login_hint");
                        }

                        if (additionalValues.containsKey("ui_locales")) {
                            authRequestBuilder.setUiLocales(additionalValues.get("ui_locales"));
                            additionalValues.remove("ui_locales");
                        }

                        // Every key that is still in the map is appended to the authorization URL
                        // as is.
                        authRequestBuilder.setAdditionalParameters(additionalValues);

                        AuthorizationRequest authRequest = authRequestBuilder.build();

                        // Browser selection can fail when no matching browser is installed. In
                        // that case the call is rejected and no intent is launched.
                        CustomAuthorizationService authService = null;
                        try {
                            authService = createAuthorizationService();
                        } catch (NoAvailableBrowserException e) {
                            Log.e(TAG, e.getMessage(), e);
                            call.reject("No browser found on device to handle authentication.", e);
                            return;
                        }

                        Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);

                        Log.d(TAG, "Launching authorization intent...");

                        // The saved call resumes in authenticationCallback, named by this string,
                        // once the browser activity returns.
                        startActivityForResult(call, authIntent, "authenticationCallback");
                    }
                });
    }

    @PluginMethod
    public void endSessionRequest(PluginCall call) {
        // save original request to access later in the callback
        getBridge().saveCall(call);

        // Goes through the fresh-state path, so it waits for any refresh already in flight. If the
        // refresh it starts fails, that path rejects this call and this action never runs for it.
        performActionWithFreshState(call, new AuthActionWithFreshState() {
            @Override
            public void execute(AuthState authState) {
                // The id token is read before the state is wiped because it is later handed to the
                // logout intent.
                String idToken = getAuthStateManager().getCurrent().getIdToken();

                // Local sign-out happens before any network step. If discovery or the browser
                // launch fails later, the tokens and client secret are already gone.
                getAuthStateManager().replace(new AuthState());
                getAuthStateManager().clearClientSecret();

                Log.d(TAG, "Local authentication cleared.");

                String endSessionRequestConfigJSON = call.getData().toString();
                EndSessionRequestConfiguration configuration = new Gson().fromJson(endSessionRequestConfigJSON, EndSessionRequestConfiguration.class);

                // With skipSSO set, the call resolves at once with the state just cleared, where
                // isAuthorized is false and the tokens are null, and no browser opens.
                if (configuration.getSkipSSO()) {
                    Log.d(TAG, "SkipSSO argument set to true, so we skip the single sign out.");

                    call.resolve(GetCurrentStateAsJSObject());

                    return;
                }

                // A missing id token is only logged. The logout intent is still built with that
                // null or empty value.
                if ((idToken == null || idToken.isEmpty())) {
                    Log.d(TAG, "No idToken found, calling end session anyway.");
                }

                AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(configuration.getIssuer()),
                        new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                            @Override
                            public void onFetchConfigurationCompleted(
                                    @Nullable AuthorizationServiceConfiguration serviceConfiguration,
                                    @Nullable AuthorizationException ex) {
                                if (ex != null) {
                                    Log.e(TAG, "Failed to fetch configuration, abort endsession request.");
                                    call.reject("Failed to fetch configuration, abort endsession request.", ex);
                                    return;
                                }

                                // The end-session flow builds an authorization request from the
                                // discovery document, client id and redirect URI, and
                                // getLogoutIntent combines it with the id token.
                                AuthorizationRequest.Builder authRequestBuilder =
                                        new AuthorizationRequest.Builder(
                                                serviceConfiguration,
                                                configuration.getClientId(),
                                                ResponseTypeValues.CODE,
                                                Uri.parse(configuration.getRedirectURL()));

                                AuthorizationRequest authRequest = authRequestBuilder.build();

                                CustomAuthorizationService authService;
                                try {
                                    authService = createAuthorizationService();
                                } catch (NoAvailableBrowserException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    call.reject("No browser found on device to handle logout.", e);
                                    return;
                                }

                                Intent authIntent = authService.getLogoutIntent(authRequest, idToken);

                                Log.d(TAG, "Launching endsession intent...");

                                // The browser result is handled by endSessionCallback.
                                startActivityForResult(call, authIntent, "endSessionCallback");
                            }
                        });
            }
        });
    }

    @PluginMethod
    public void getUserInfo(PluginCall call) {
        JSObject result;

        // Unlike the token getters, this path does not refresh tokens. It only checks that the
        // stored state is authorized.
        if (rejectsBecauseUnauthorized(call)) return;

        HttpURLConnection conn = null;
        try {
            final JSONObject userInfo;
            // Once a body is cached, it is returned with no network call at all.
            String cachedInfo = getAuthStateManager().getUserInfo();
            if (cachedInfo != null) {
                Log.d(TAG, "User info request succeeded from cache.");
                userInfo = new JSONObject(cachedInfo);
            } else {
                AuthState state = getAuthStateManager().getCurrent();
                AuthorizationServiceConfiguration config = state.getAuthorizationServiceConfiguration();
                // A state that has no service configuration gives no discovery document to find
                // the endpoint in, so the call is rejected.
                if (config == null) {
                    Log.e(TAG, "Couldn't retrieve information because state configuration was null.");
                    Log.wtf(TAG, "getUserInfo : Couldn't retrieve information because state configuration was null.");
                    call.reject("Couldn't retrieve information because state configuration was null. Please report this to a plugin developer.");
                    return;
                }

                AuthorizationServiceDiscovery discoveryDoc = config.discoveryDoc;

                URL userInfoEndpoint;
                try {
                    userInfoEndpoint = new URL(discoveryDoc.getUserinfoEndpoint().toString());
                } catch (MalformedURLException urlEx) {
                    Log.e(TAG, "Failed to construct user info endpoint URL", urlEx);
                    call.reject("Exception while fetching userinfo, malformed url.", urlEx);
                    return;
                }

                conn = (HttpURLConnection) userInfoEndpoint.openConnection();
                // The stored access token is sent as a bearer token. Redirects are not followed.
                conn.setRequestProperty("Authorization", "Bearer " + state.getAccessToken());
                conn.setInstanceFollowRedirects(false);
                // HttpURLConnection throws IOException from getInputStream when the status is 400
                // or higher, which sends the call to the rejection below.
                String response = Okio.buffer(Okio.source(conn.getInputStream()))
                        .readString(StandardCharsets.UTF_8);
                // The body is stored only once it parses, so a body that is not JSON is not cached.
                userInfo = new JSONObject(response);
                getAuthStateManager().writeUserInfo(response);
                Log.d(TAG, "User info request succeeded from server call.");
            }

            result = JSObject.fromJSONObject(userInfo);
            call.resolve(result);
        } catch (IOException | JSONException ioEx) {
            Log.e(TAG, "Network error when querying userinfo endpoint", ioEx);
            call.reject("Error while fetching userinfo.", ioEx);
        } finally {
            // Only the server path opens a connection. On the cached path conn stays null.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @PluginMethod
    public void getState(PluginCall call) {

        // The call resolves with a snapshot read from the manager after any refresh, not from the
        // authState argument.
        performActionWithFreshState(call, new AuthActionWithFreshState() {
            @Override
            public void execute(AuthState authState) {
                call.resolve(GetCurrentStateAsJSObject());
            }
        });
    }

    @PluginMethod
    public void getIdToken(PluginCall call) {
        performActionWithFreshState(call, new AuthActionWithFreshState() {
            @Override
            public void execute(AuthState authState) {
                // An empty string is treated like a missing token. Both lead to rejection.
                final String idToken = authState.getIdToken();
                if (idToken != null && !idToken.isEmpty()) {
                    JSObject ret = new JSObject();
                    ret.put("idToken", authState.getIdToken());
                    call.resolve(ret);
                }
                else {
                    call.reject("No id token found, user might not be connected.");
                }
            }
        });
    }

    @PluginMethod
    public void getDecodedIdToken(PluginCall call) {
        performActionWithFreshState(call, new AuthActionWithFreshState() {
            @Override
            public void execute(AuthState authState) {
                // The token is only Base64-decoded and parsed by parseToken. Its signature is not
                // checked here.
                final String idToken = authState.getIdToken();
                if (idToken != null && !idToken.isEmpty()) {
                    try {
                        JSONObject decodedToken = parseToken(idToken);
                        call.resolve(JSObject.fromJSONObject(decodedToken));
                    } catch (Exception e) {
                        e.printStackTrace();
                        call.reject(e.getMessage());
                    }
                }
                else {
                    call.reject("No id token found, user might not be connected.");
                }
            }
        });
    }

    @PluginMethod
    public void getAccessToken(PluginCall call) {
        performActionWithFreshState(call, new AuthActionWithFreshState() {
            @Override
            public void execute(AuthState authState) {
                final String accessToken = authState.getAccessToken();
                if (accessToken != null && !accessToken.isEmpty()) {
                    JSObject ret = new JSObject();
                    ret.put("accessToken", authState.getAccessToken());
                    call.resolve(ret);
                }
                else {
                    call.reject("No access token found, user might not be connected.");
                }
            }
        });
    }

    @PluginMethod
    public void getDecodedAccessToken(PluginCall call) {
        performActionWithFreshState(call, new AuthActionWithFreshState() {
            @Override
            public void execute(AuthState authState) {
                // Decoded the same way as the id token, so an access token that is not in dotted
                // JWT form ends in rejection.
                final String accessToken = authState.getAccessToken();
                if (accessToken != null && !accessToken.isEmpty()) {
                    try {
                        JSONObject decodedToken = parseToken(accessToken);
                        call.resolve(JSObject.fromJSONObject(decodedToken));
                    } catch (Exception e) {
                        e.printStackTrace();
                        call.reject(e.getMessage());
                    }
                }
                else {
                    call.reject("No access token found, user might not be connected.");
                }
            }
        });
    }

    @ActivityCallback
    private void authenticationCallback(PluginCall call, ActivityResult activityResult) {
        // The call is null when no saved call is tied to this result.
        if (call == null) {
            // No plugin call for this result
            return;
        }

        Intent resp = activityResult.getData();

        Log.d(TAG, "Authorization response received");

        // Without an intent there is neither a response nor an exception to read, so the call
        // fails and listeners get authenticationFailed.
        if (resp == null) {
            call.reject("Null data returned from web intent.");
            notifyListeners("authenticationFailed", new JSObject().put("Error", "Null data returned from web intent."));
            Log.e(TAG, "Error in authorization response : null data returned from web intent.");
            return;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(resp);
        AuthorizationException ex = AuthorizationException.fromIntent(resp);

        // The authorization outcome is recorded before the token exchange, so the stored state
        // reflects the authorization step even when the exchange fails later.
        getAuthStateManager().updateAfterAuthorization(response, ex);

        if (response != null) {
            // The configuration is read again from the saved call's data because the client secret
            // is needed for the exchange.
            String AuthorizationRequestConfigJSON = call.getData().toString();
            final AuthorizationRequestConfiguration configuration = new Gson().fromJson(AuthorizationRequestConfigJSON, AuthorizationRequestConfiguration.class);

            // A plain service without the custom browser matcher, since this step only makes a
            // token request. It is disposed in the callback.
            final AuthorizationService authService = new AuthorizationService(getContext());

            // Do token exchange
            authService.performTokenRequest(
                    response.createTokenExchangeRequest(),
                    new ClientSecretBasic(configuration.getClientSecret()),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(
                                @Nullable TokenResponse response, @Nullable AuthorizationException ex) {
                            authService.dispose();
                            if (response != null) {
                                // exchange succeeded
                                getAuthStateManager().updateAfterTokenResponse(response, ex, configuration.getClientSecret());

                                Log.d(TAG, "Token exchange succeeded");

                                // Both events carry the stored state, and the call then resolves
                                // with no payload.
                                notifyListeners("authenticationSuccess", GetCurrentStateAsJSObject());
                                notifyListeners("tokenRequestPerformed", GetCurrentStateAsJSObject());
                                call.resolve();
                            } else {
                                // exchange failed
                                Log.e(TAG, "Error in token exchange response : " + ex.errorDescription);
                                try {
                                    notifyListeners("authenticationFailed", new JSObject(ex.toJsonString()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    notifyListeners("authenticationFailed", new JSObject().put("Error", "Authentication and error serialization failed."));
                                }
                                // The reject message joins error and description, and the code is
                                // the exception type number turned into a string.
                                call.reject(ex.error + ": " + ex.errorDescription, String.valueOf(ex.type));
                            }
                        }
                    });
        }
        else {
            Log.e(TAG, "Error in authorization response : " + ex.errorDescription);
            // Both user and program cancellation go to authenticationCancelled; any other error
            // goes to authenticationFailed. Either way the call is rejected below.
            if (ex.type == AuthorizationException.TYPE_GENERAL_ERROR &&
                    (ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code
                            || ex.code == AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW.code)) {
                try {
                    // If the exception's JSON cannot be turned into a JSObject, a fixed error
                    // object is sent instead, so the event still fires.
                    notifyListeners("authenticationCancelled", new JSObject(ex.toJsonString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyListeners("authenticationCancelled", new JSObject().put("Error", "Authentication flow cancelled by user and error serialization failed."));
                }
            } else {
                try {
                    notifyListeners("authenticationFailed", new JSObject(ex.toJsonString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyListeners("authenticationFailed", new JSObject().put("Error", "Authentication and error serialization failed."));
                }
            }
            call.reject(ex.error + ": " + ex.errorDescription, String.valueOf(ex.type));
        }
    }

    @ActivityCallback
    private void endSessionCallback(PluginCall call, ActivityResult activityResult) {
        if (call == null) {
            // No plugin call for this result
            return;
        }

        // Any non-null data counts as success. The response content is not parsed.
        Intent resp = activityResult.getData();

        Log.d(TAG, "Endsession response received");

        if (resp == null) {
            Log.e(TAG, "Error in endsession response : null data returned from web intent.");
            notifyListeners("endSessionFailed", new JSObject().put("Error", "Error in endsession response : null data returned from web intent."));
            call.reject("Null data returned from web intent.");
            return;
        }

        Log.d(TAG, "Endsession request succeeded");

        // The local state was cleared in endSessionRequest, so both the event and the result show
        // a signed-out state.
        notifyListeners("endSessionSuccess", GetCurrentStateAsJSObject());
        call.resolve(GetCurrentStateAsJSObject());
    }

    /**
     * Runs an action against up-to-date tokens. When unauthorized, the action runs at once with
     * the stored state and nothing is refreshed. When authorized, the first caller refreshes and
     * every queued action runs with the refreshed state. On failure the call that started the
     * refresh is rejected, and the queued actions run with the cleared state, as unauthorized calls
     * do.
     */
    private void performActionWithFreshState(PluginCall call, final AuthActionWithFreshState action) {
        // Read once. The same object is updated by performActionWithFreshTokens and written back
        // through replace on success.
        AuthState state = getAuthStateManager().getCurrent();

        Log.d(TAG, "Call to performActionWithFreshState");

        // An unauthorized caller runs its action at once with no queue and no refresh, so each
        // action must handle missing tokens itself.
        if (!state.isAuthorized()) {
            // No valid auth to perform an action with
            Log.d(TAG, "Not authorized, executing action");
            action.execute(getAuthStateManager().getCurrent());
            return;
        }

        // Only the first authorized caller creates the list and goes on to refresh. Later callers
        // append their action and return, and the refresh callback runs it.
        synchronized (pendingAuthStateSyncObject) {
            // Wait for the current request to be completed before doing another access
            // This may not be perfect here, as the method may be called with different action. It should be the same as a first come first serve system.
            if (mPendingAuthStates != null) {
                mPendingAuthStates.add(action);
                return;
            }

            mPendingAuthStates = new ArrayList<>();
            mPendingAuthStates.add(action);
        }

        Log.d(TAG, "Authorized, calling AppAuth performAction");

        // Captured before the refresh so the callback can tell whether the token object changed.
        final String oldAccessToken = state.getAccessToken();

        CustomAuthorizationService authorizationService = null;
        try {
            authorizationService = createAuthorizationService();
        } catch (NoAvailableBrowserException e) {
            Log.e(TAG, e.getMessage(), e);
            // The queue is reset so that a later call can start its own refresh.
            synchronized (pendingAuthStateSyncObject) {
                mPendingAuthStates = null;
            }
            call.reject("No browser found on device to handle authentication.", e);
            return;
        }

        final CustomAuthorizationService refreshService = authorizationService;
        // The stored client secret is sent as an extra parameter on any refresh request. AppAuth
        // calls back at once, without a network request, when the tokens do not need refreshing.
        state.performActionWithFreshTokens(authorizationService, Collections.singletonMap("client_secret", getAuthStateManager().getClientSecret()), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Disposed first, in both branches, because this service is used for a single
                // refresh.
                refreshService.dispose();
                if (ex != null) {
                    // Access token was no longer valid, so make sure we remove it
                    Log.e(TAG, "Error during refresh token request." + ex.getMessage());

                    // A failed refresh signs the user out locally, just as endSessionRequest does.
                    getAuthStateManager().replace(new AuthState());
                    getAuthStateManager().clearClientSecret();

                    Log.d(TAG, "Local authentication cleared.");

                    // Release the queue so later requests are not blocked
                    List<AuthActionWithFreshState> pendingRequests;
                    // The list is taken out under the lock and then run outside it, so actions
                    // that call back into this method can start a new cycle without blocking.
                    synchronized (pendingAuthStateSyncObject) {
                        pendingRequests = mPendingAuthStates;
                        mPendingAuthStates = null;
                    }

                    // Send an event to say refresh token has expired
                    notifyListeners("refreshTokenExpired", new JSObject());
                    // Only the call that started the refresh is rejected with the refresh error.
                    call.reject(ex.error + ": " + ex.errorDescription, String.valueOf(ex.type));

                    // The actions queued behind the first answer their own calls from the cleared state
                    for (AuthActionWithFreshState pendingRequest : pendingRequests.subList(1, pendingRequests.size())) {
                        pendingRequest.execute(getAuthStateManager().getCurrent());
                    }
                }
                else {
                    // Persists the state object, which now holds the refreshed tokens.
                    getAuthStateManager().replace(state);
                    // Compares the token object read before the refresh with the current one. When
                    // they are not the same reference, listeners get tokenRequestPerformed.
                    if (state.getAccessToken() != oldAccessToken) {
                        Log.d(TAG, "Access token was refreshed automatically.");

                        // Send an event to say access token has been refreshed
                        notifyListeners("tokenRequestPerformed", GetCurrentStateAsJSObject());
                    }
                    else {
                        Log.d(TAG, "Access token was already fresh.");
                    }

                    List<AuthActionWithFreshState> pendingRequests;
                    synchronized (pendingAuthStateSyncObject) {
                        pendingRequests = mPendingAuthStates;
                        mPendingAuthStates = null;
                    }

                    // Execute pending actions
                    for (AuthActionWithFreshState pendingRequest : pendingRequests) {
                        pendingRequest.execute(state);
                    }
                }
            }
        });
    }

    /**
     * Used by getUserInfo. It rejects and returns true when the stored state is not authorized, so
     * the caller can return right away.
     */
    private boolean rejectsBecauseUnauthorized(PluginCall call) {
        AuthState authState = getAuthStateManager().getCurrent();

        if (!authState.isAuthorized()) {
            Log.w(TAG, "Impossible to retrieve this information. Please trigger the authorization request first.");
            call.reject("User not connected.");
            return true;
        }

        return false;
    }

    @NonNull
    private CustomAuthorizationService createAuthorizationService() throws NoAvailableBrowserException {
        // The matcher decides which installed browser AppAuth may use, and the configuration
        // carries that choice into each service built here.
        CapacitorBrowserMatcher browserMatcher = CapacitorBrowserMatcher.getInstance(getContext().getPackageManager());

        AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder()
                .setBrowserMatcher(browserMatcher)
                .build();

        return new CustomAuthorizationService(getContext(), appAuthConfig);
    }

    /**
     * Always reads the manager's current state, not any state passed to an action, so it reflects
     * whatever replace last stored.
     */
    private JSObject GetCurrentStateAsJSObject() {
        JSObject obj = new JSObject();
        AuthState authState = getAuthStateManager().getCurrent();

        obj.put("isAuthorized", authState.isAuthorized());
        obj.put("idToken", authState.getIdToken());
        obj.put("accessToken", authState.getAccessToken());
        obj.put("accessTokenExpirationTime", authState.getAccessTokenExpirationTime());
        obj.put("refreshToken", authState.getRefreshToken());
        obj.put("scopeSet", authState.getScopeSet());

        return obj;
    }

    /**
     * The token is split on dots and at least two parts are required. For example, "h.c.s" gives
     * the claims from part "c", while "abc" or "abc." splits into a single part and throws
     * IdTokenException.
     */
    private JSONObject parseToken(String token) throws JSONException, IdTokenException {
        String[] tokenParts = token.split("\\.");

        if (tokenParts.length <= 1) {
            throw new IdTokenException("Token must have both header and claims section");
        }

        // The header is decoded and parsed only so that a malformed header throws; its result is
        // discarded.
        parseJwtSection(tokenParts[0]);
        return parseJwtSection(tokenParts[1]);
    }

    private static JSONObject parseJwtSection(String sectionString) throws JSONException {
        // URL-safe Base64, the alphabet JWT sections use. Decoding and JSON errors propagate to
        // the caller.
        byte[] sectionData = Base64.decode(sectionString, Base64.URL_SAFE);
        String section = new String(sectionData);
        return new JSONObject(section);
    }

    /**
     * Receives the state to answer a pending call from. It is run either right away or later from
     * the refresh callback.
     */
    public interface AuthActionWithFreshState {
        void execute(AuthState state);
    }

    /**
     * Thrown by parseToken when a token has fewer than two dot-separated sections.
     */
    static class IdTokenException extends Exception {
        IdTokenException(String message) {
            super(message);
        }
    }
}
