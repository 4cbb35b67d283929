/*
 * Stand-in for the AndroidX Credential Manager (not served by the registries here): only what
 * GoogleSignIn calls. The phone's Google account is the one that the system property
 * phone.google.account names; without it the phone has none and the answer is NoCredentialException.
 */
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String account = System.getProperty("phone.google.account", "");
        GetGoogleIdOption option = null;
        for (CredentialOption o : request.options) {
            if (o instanceof GetGoogleIdOption) option = (GetGoogleIdOption) o;
        }
        if (account.isEmpty() || option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google account")));
            return;
        }
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN,
                GoogleIdTokenCredential.issue(account, option.serverClientId));
        Credential credential = new CustomCredential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }
}
