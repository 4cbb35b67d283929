/* Stand-in for the AndroidX Credential Manager (not served by the registries here): only what GoogleSignIn calls. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
