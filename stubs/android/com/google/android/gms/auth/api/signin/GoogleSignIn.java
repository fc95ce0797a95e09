package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;

/**
 * Stand-in for Google Sign-In (play-services-auth's GoogleSignIn), which is not in the build: no Google account
 * can be reached here. GoogleSignInOptions and GoogleSignInAccount are the real classes of play-services-base.
 * The Google sign-in screen is played by a test: it chooses the account "Google" returns with
 * {@link #signInAs}, then hands the activity a result for the sign-in intent. Until then, and after
 * {@code signInAs(null, null)}, nobody signs in: the result is a cancel (ApiException, Status.RESULT_CANCELED).
 */
public final class GoogleSignIn {
    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    /** For tests only: the account the sign-ins return from now on (its e-mail and id token), or nobody when email is null. */
    public static void signInAs(String email, String idToken) {
        account = email == null ? null : new GoogleSignInAccount(3, email, idToken, email, email, null, null,
                System.currentTimeMillis() / 1000 + 3600, email, new ArrayList<Scope>(), null, null);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (account == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(account);
    }
}
