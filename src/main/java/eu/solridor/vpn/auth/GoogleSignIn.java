/*
 * Gets a Google ID token through the AndroidX Credential Manager and reports the outcome
 * asynchronously. It builds a Google ID option for the server client, wraps it in a credential
 * request and starts it from the given Activity. The response is then turned into exactly one call
 * on Callback: the token, a cancel, or a user-facing Russian error message. The resulting token is
 * what AuthSession.loginGoogle sends to the server.
 */
package eu.solridor.vpn.auth;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Вход через Google с помощью Credential Manager. Возвращает Google ID-токен
 * через {@link Callback}.
 */
public interface GoogleSignIn {

    /**
     * Each signIn attempt ends in one of these three calls, delivered on the activity's main
     * executor, so UI code can run in them directly.
     */
    interface Callback {
        void onToken(String idToken);

        void onCancel();

        void onError(String message);
    }

    /** Показать экран входа Google и получить ID-токен. serverClientId — идентификатор серверного клиента. */
    void signIn(Activity activity, String serverClientId, Callback callback);

    /** Реализация поверх Credential Manager. */
    final class CredentialManagerSignIn implements GoogleSignIn {
        @Override
        public void signIn(Activity activity, String serverClientId, Callback callback) {
            // Turning off the authorised-accounts filter offers every Google account on the
            // device, not only those used before. With auto-select off, the user always picks an
            // account explicitly.
            GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();

            CredentialManager manager = CredentialManager.create(activity);
            // The CancellationSignal is created inline and not kept, so the request runs until the
            // user or the system ends it.
            manager.getCredentialAsync(activity, request, new CancellationSignal(),
                    activity.getMainExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            Credential credential = result.getCredential();
                            // A successful response only counts when it is a custom credential of
                            // the Google ID token type. Any other credential is reported as an
                            // error instead of being parsed.
                            if (credential instanceof CustomCredential
                                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(credential.getType())) {
                                callback.onToken(GoogleIdTokenCredential.createFrom(credential.getData())
                                        .getIdToken());
                            } else {
                                callback.onError("Google вернул неожиданный тип учётных данных.");
                            }
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            // A user dismissing the sheet is a cancel, not an error. A missing
                            // account gets specific advice, and other failures report only the
                            // exception's class name.
                            if (e instanceof GetCredentialCancellationException) {
                                callback.onCancel();
                            } else if (e instanceof NoCredentialException) {
                                callback.onError("На телефоне нет аккаунта Google. "
                                        + "Добавьте его в настройках или войдите по почте.");
                            } else {
                                callback.onError("Не удалось войти через Google: "
                                        + e.getClass().getSimpleName());
                            }
                        }
                    });
        }
    }
}
