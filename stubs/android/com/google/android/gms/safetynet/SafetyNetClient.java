/*
 * verifyWithRecaptcha ignores its site key, unlike the real client, which uses it.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for play-services-safetynet's SafetyNetClient (not in the build); see {@link SafetyNet}. */
public class SafetyNetClient {
    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (SafetyNet.tokenResult == null) {
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(SafetyNet.tokenResult));
    }
}
