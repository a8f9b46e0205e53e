package dk.jaltator.oauth;

import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * What OAuth hands TokenService: the provider's endpoints found by discovery, the client's
 * settings and the request code that the authorization result comes back with.
 */
public class Configuration {
    public int auth_code;
    public AuthorizationServiceConfiguration authorizationServiceConfiguration;
    public String clientId;
    public String redirectId;
    public String scope;
}
