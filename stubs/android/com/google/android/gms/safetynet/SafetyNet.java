package com.google.android.gms.safetynet;

import android.content.Context;

/**
 * Stand-in for SafetyNet's reCAPTCHA check (play-services-safetynet), which is not in the build: no Google
 * service can be reached here. The check passes at once with a fixed token, which the server stand-in takes
 * as solved; a test can choose another answer with {@link #answerRecaptchaWith}.
 */
public final class SafetyNet {
    static String tokenResult = "recaptcha-stand-in-token";

    private SafetyNet() {
    }

    /** For tests only: the token the check returns from now on; null makes the check fail. */
    public static void answerRecaptchaWith(String token) {
        tokenResult = token;
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
