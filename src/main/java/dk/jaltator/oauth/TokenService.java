/*
 * Runs the AppAuth authorization-code flow against one AuthState. StartAuthorizationRequest stores
 * a callback and launches the authorization intent with the configured request code. The activity
 * result is then passed to AuthorizationCompleted, which records it in the state and runs that
 * callback. StartTokenExchangeRequest trades the recorded code for tokens, and
 * StartTokenRefreshRequest uses the refresh token. Each of these runs its callback once, whether
 * it succeeds, fails or is skipped, and callers read the outcome from the AuthState.
 */
package dk.jaltator.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

/**
 * Handles authorization, token exchange and token refresh.
 */
public class TokenService {
    
    private static final String TAG = "Tactile.OAuth";
    private final Activity activity;
    private final Configuration configuration;
    private final AuthorizationService authorizationService;
    /**
     * Shared with OAuth and mutated in place by every update call; OAuth's SetAuthState replaces it.
     */
    private AuthState authState;
    
    /**
     * Set by StartAuthorizationRequest, so that call must come before AuthorizationCompleted.
     */
    private Runnable authorizationCallback;

    public TokenService(
            AuthState authState,
            Activity activity,
            Configuration configuration,
            AuthorizationService authService) {
        this.authState = authState;
        this.activity = activity;
        this.configuration = configuration;
        this.authorizationService = authService;
    }
    
    /**
     * Only the reference is swapped. Callbacks of requests still in flight read this field when
     * they finish, so their results land in the new state.
     */
    void SetAuthState(AuthState authState) {
        this.authState = authState;
    }

    public void AuthorizationCompleted(Intent data) {
        var response = AuthorizationResponse.fromIntent(data);
        var error = AuthorizationException.fromIntent(data);
        // Recording the response here is what later lets StartTokenExchangeRequest find the
        // authorization code.
        authState.update(response, error);

        if(error != null){
            Log.w(TAG, "Authorization failed: " + error.errorDescription);
        } else {
            Log.w(TAG, "Authorization completed");
        }
        
        authorizationCallback.run();
    }
    

    public void StartAuthorizationRequest(Runnable authorizationCallback) {
        Log.w(TAG, "Authorizing...");
        this.authorizationCallback = authorizationCallback;
        var redirect = Uri.parse(configuration.redirectId);
        var authorizationRequest = new AuthorizationRequest.Builder(
                configuration.authorizationServiceConfiguration,
                configuration.clientId,
                "code",
                redirect)
                .setScope(configuration.scope)
                .build();
        
        var intent = authorizationService.getAuthorizationRequestIntent(authorizationRequest);
        // The result comes back through onActivityResult with configuration.auth_code, which
        // routes it to AuthorizationCompleted.
        activity.startActivityForResult(intent, configuration.auth_code);
    }

    public void StartTokenExchangeRequest(Runnable callback) {
        Log.w(TAG, "Exchanging token...");
        // With no authorization code there is nothing to exchange, so the callback runs at once
        // and no request is sent.
        if (authState.getLastAuthorizationResponse() == null || authState.getLastAuthorizationResponse().authorizationCode == null) {
            Log.w(TAG, "Cannot refresh token, not authorized");
            callback.run();
            
            return; 
        }

        authorizationService.performTokenRequest(
                authState.getLastAuthorizationResponse().createTokenExchangeRequest(),
                (response, exception) -> {
                    if (response != null) {
                        // Only a successful exchange updates the state; on failure the earlier
                        // authorization response stays as it was.
                        authState.update(response, exception);
                        Log.w(TAG, "Token exchanged");
                    } else {
                        Log.w(TAG, "Token exchange failed: " + exception.errorDescription);
                    }

                    callback.run();
                });
    }
    
    /**
     * Initiate a token refresh request.
     */
    public void StartTokenRefreshRequest(Runnable callback) {
        Log.w(TAG, "Refreshing token...");
        // A refresh needs both a refresh token and a prior authorization response. If either is
        // missing, the callback runs without a network request.
        if (authState.getRefreshToken() == null || authState.getLastAuthorizationResponse() == null) {
            Log.w(TAG, "Cannot refresh token, not logged in");
            callback.run();
            return;
        }
        
        authorizationService.performTokenRequest(authState.createTokenRefreshRequest(),
                (response, exception) -> {
                    // Unlike the exchange path, the state is updated on failure too, so it records
                    // the exception.
                    authState.update(response, exception);
                    if (response != null) {
                        Log.w(TAG, "Tokens refreshed");
                    } else {
                        Log.w(TAG, "Token refresh failed: " + exception.errorDescription);
                    }

                    // Runs on both branches, so the caller is always notified.
                    callback.run();
                });
    }
}
