/*
 * A Gson-filled holder for end-session options, read only through getters; skipSSO is a primitive,
 * so it stays false when the data omits it.
 */
package com.gardavio.autoroutes.appauth.requests;

/**
 * The options of an endSessionRequest call, read by Gson from the call's data: field names are the option names.
 */
public class EndSessionRequestConfiguration {
    private String issuer;
    private String clientId;
    private String redirectURL;
    private boolean skipSSO;

    public String getIssuer() {
        return issuer;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public boolean getSkipSSO() {
        return skipSSO;
    }
}
