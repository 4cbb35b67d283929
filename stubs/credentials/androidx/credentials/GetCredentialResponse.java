/* Stand-in for the AndroidX Credential Manager (not served by the registries here): only what GoogleSignIn calls. */
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() { return credential; }
}
