package com.google.android.gms.safetynet;

/** Stand-in for play-services-safetynet's SafetyNetApi (not in the build): the reCAPTCHA answer; see {@link SafetyNet}. */
public interface SafetyNetApi {
    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
