package dk.jaltator.oauth;

import net.openid.appauth.AuthState;
import net.openid.appauth.IdToken;

/**
 * The signed-in user, read from the AuthState that OAuth shares with TokenService.
 */
public class User {
    private AuthState authState;

    public User(AuthState authState) {
        this.authState = authState;
    }

    void SetAuthState(AuthState authState) {
        this.authState = authState;
    }

    /**
     * The subject of the ID token that the state holds, or null when no one is signed in.
     */
    public String GetUserInformation() {
        IdToken idToken = authState.getParsedIdToken();
        return idToken != null ? idToken.subject : null;
    }
}
