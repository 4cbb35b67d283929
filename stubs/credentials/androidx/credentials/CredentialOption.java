/* Stand-in for the AndroidX Credential Manager (not served by the registries here): only what GoogleSignIn calls. */
package androidx.credentials;

public abstract class CredentialOption {
}
