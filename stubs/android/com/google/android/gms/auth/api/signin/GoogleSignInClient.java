package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for play-services-auth's GoogleSignInClient (not in the build): hands out the intent of the Google
 * sign-in screen, which nothing here answers; see {@link GoogleSignIn} for how a test plays that screen.
 */
public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
