package dk.jaltator.oauth;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import dk.jaltator.player.Plugin;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;

/**
 * Unity-facing OAuth plugin built on AppAuth. PluginManager creates it by reflection through the
 * implicit no-argument constructor, so any constructor added here must keep a public no-argument
 * one.
 */
public class OAuth extends Plugin {
    public static final String TAG = "Tactile.OAuth";
    private boolean isInitialized = false;
    private String clientId;
    private String redirectId;
    private String scope;
    /**
     * Sent as Configuration.auth_code to startActivityForResult. onActivityResult acts only on
     * this code, so results for other request codes are ignored.
     */
    private static final int RC_AUTH = 73425;
    private AuthState authState;
    private User user;
    private TokenService tokenService;
    private AuthorizationService authorizationService;
    private Runnable initializationCallback;


    private void Initialize(String issuerUri, String clientId, String redirectId, String scope, Runnable initializationCallback) {
        this.clientId = clientId;
        this.redirectId = redirectId;
        this.scope = scope;
        Log.w(TAG, "initializing...");
        this.initializationCallback = initializationCallback;
        // Discovery runs asynchronously. isInitialized stays false until ConfigurationRetrieved
        // succeeds.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(issuerUri), this::ConfigurationRetrieved);
    }

    private void ConfigurationRetrieved(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {
        // Exit out if we failed to retrieve the config.
        if(ex != null) {
            Log.e(TAG, "failed to fetch configuration: " + ex.errorDescription);
            // The callback runs on failure as well, so callers must check IsInitialized to tell
            // the outcomes apart.
            initializationCallback.run();
            return;
        }
        
        // Create the auth state if we don't already have one with a configuration.
        if(authState == null || authState.getAuthorizationServiceConfiguration() == null){
            
            // An auth state restored by SetAuthState that already carries a configuration is kept,
            // so its stored tokens survive initialization.
            authState = new AuthState(serviceConfiguration);
        }

        // Pass along the configuration details.
        var config = new Configuration();
        config.auth_code = RC_AUTH;
        config.authorizationServiceConfiguration = serviceConfiguration;
        config.clientId = clientId;
        config.redirectId = redirectId;
        config.scope = scope;

        user = new User(authState);
        
        // An earlier initialization's service is released before its replacement binds.
        if (authorizationService != null) {
            authorizationService.dispose();
        }
        authorizationService = new AuthorizationService(getActivity());
        // User and TokenService keep this AuthState instance until SetAuthState hands them a new
        // one.
        tokenService = new TokenService(authState, getActivity(), config, authorizationService);
        isInitialized = true;
        
        // Notify the caller
        initializationCallback.run();
    }

    private String GetUserInformation() {
        return user.GetUserInformation();
    }

    
    /// <summary>
    /// Sets the Auth State from the provided serialized string. 
    /// Passing null will reset the auth state.
    /// </summary>
    public void SetAuthState(String authState) {
        if(authState == null) {
            // After a reset, IsInitialized reports false until InitializeSDK completes again.
            this.isInitialized = false;
            this.authState = new AuthState();
            handOnAuthState();
            return;
        }

        try{
            
            this.authState = AuthState.jsonDeserialize(authState);
            handOnAuthState();
        } catch (JSONException e) {
            // On malformed JSON the error is only printed, and the previous auth state stays in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Gives User and TokenService the auth state that SetAuthState set, once initialization has
     * made them, so auth results update the state that GetAuthState returns.
     */
    private void handOnAuthState() {
        if (tokenService != null) {
            user.SetAuthState(authState);
            tokenService.SetAuthState(authState);
        }
    }

    /// <summary>
    /// Sets the Auth State from the provided serialized string. 
    /// Passing null will reset the auth state.
    /// </summary>
    public void SetAuthorizationObject(String authState) {
        SetAuthState(authState);
    }

    public String GetAuthState(){
        if (authState == null) {
            // With no state yet, this stores an empty AuthState and returns its JSON.
            authState = new AuthState();
        }
        
        return authState.jsonSerializeString();
    }

    public String GetAuthorizationObject(){
        return GetAuthState();
    }
    
    public void InitializeSDK(String issuerUri, String clientId, String redirectId, String scope, Runnable initializationCallback){
        Initialize(issuerUri, clientId, redirectId, scope, initializationCallback);
    }
    
    public boolean IsInitialized(){
        return isInitialized;
    }
    
    public void PerformTokenExchange(Runnable handler){
        // tokenService is created only in ConfigurationRetrieved, so these calls need a successful
        // initialization first.
        tokenService.StartTokenExchangeRequest(handler);
    }

    public void PerformAuthentication(Runnable handler){
        tokenService.StartAuthorizationRequest(handler);
    }

    public void PerformTokenRefresh(Runnable handler){
        tokenService.StartTokenRefreshRequest(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving before initialization are dropped.
        if(requestCode == RC_AUTH && tokenService != null) {
            tokenService.AuthorizationCompleted(data);
        }
    }
}
