/*
 * Stand-in for the Google ID library of Sign in with Google (not served by the registries here):
 * only what GoogleSignIn calls. The ID token it issues is unsigned: Base64url of
 * {"iss":"google-stand-in","email":…,"aud":…}, which the login server stand-in accepts.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID_TOKEN = "id_token";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data.getString(BUNDLE_KEY_ID_TOKEN));
    }

    public String getIdToken() { return idToken; }

    /** The token of the stand-in's Google account. */
    public static String issue(String email, String audience) {
        try {
            String claims = new JSONObject().put("iss", "google-stand-in")
                    .put("email", email).put("aud", audience).toString();
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
