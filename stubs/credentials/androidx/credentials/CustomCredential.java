/* Stand-in for the AndroidX Credential Manager (not served by the registries here): only what GoogleSignIn calls. */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
