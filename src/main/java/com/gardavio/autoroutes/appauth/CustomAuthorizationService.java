/*
 * Extends AppAuth's AuthorizationService with one helper that turns an earlier authorization
 * request into an end-session intent. The helper reuses that request's provider configuration and
 * redirect URI, so logout returns to the same place as login.
 */
package com.gardavio.autoroutes.appauth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.EndSessionRequest;

/**
 * The AuthorizationService of the plugin, with the intent that signs the user out at the provider.
 */
public class CustomAuthorizationService extends AuthorizationService {

    public CustomAuthorizationService(@NonNull Context context, @NonNull AppAuthConfiguration appAuthConfiguration) {
        super(context, appAuthConfiguration);
    }

    /**
     * The end-session request to the provider's discovered end-session endpoint, with the id token as hint (none
     * when it is empty) and the authorization request's redirect URI, as an intent to start for a result.
     */
    public Intent getLogoutIntent(@NonNull AuthorizationRequest authRequest, @Nullable String idToken) {
        // An empty id token becomes null, so the hint is left out instead of being sent as an
        // empty value; a null token takes the same path.
        EndSessionRequest endSessionRequest = new EndSessionRequest.Builder(authRequest.configuration)
                .setIdTokenHint(TextUtils.isEmpty(idToken) ? null : idToken)
                .setPostLogoutRedirectUri(authRequest.redirectUri)
                .build();
        return getEndSessionRequestIntent(endSessionRequest);
    }
}
