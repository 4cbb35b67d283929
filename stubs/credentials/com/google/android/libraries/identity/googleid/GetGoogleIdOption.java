/* Stand-in for the Google ID library of Sign in with Google (not served by the registries here): only what GoogleSignIn calls. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    public final String serverClientId;

    private GetGoogleIdOption(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private String serverClientId;

        public Builder setServerClientId(String id) {
            serverClientId = id;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filter) { return this; }

        public Builder setAutoSelectEnabled(boolean auto) { return this; }

        public GetGoogleIdOption build() { return new GetGoogleIdOption(serverClientId); }
    }
}
