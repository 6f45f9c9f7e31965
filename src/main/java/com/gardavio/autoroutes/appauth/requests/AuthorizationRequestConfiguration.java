/*
 * A plain holder that Gson fills by field name. It has only getters, so values are set only by
 * deserialization, apart from edits the caller makes to the extras map it receives. scopes and
 * extras start as empty collections when the data omits them.
 */
package com.gardavio.autoroutes.appauth.requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The options of an authorizationRequest call, read by Gson from the call's data: field names are the option names.
 */
public class AuthorizationRequestConfiguration {
    private String issuer;
    private String clientId;
    private String redirectURL;
    private List<String> scopes = new ArrayList<>();
    private Map<String, String> extras = new HashMap<>();
    private String clientSecret;

    public String getIssuer() {
        return issuer;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public List<String> getScopes() {
        return scopes;
    }

    /**
     * Never null, and mutable: the caller removes the keys that it sends through their own setters.
     */
    public Map<String, String> getExtras() {
        // Gson replaces the initialized map with null when the data holds an explicit null, which
        // is why this check is needed.
        if (extras == null) {
            extras = new HashMap<>();
        }
        return extras;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
