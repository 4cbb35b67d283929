/*
 * Carries a machine error code, HTTP status and retry delay from a failed login-server call, and
 * turns known codes into Russian user-facing text. AuthApi.call fills the code from a string
 * detail in the response body, else invalid_contact for a 422, else http_<status>, while
 * AuthApi.tokens throws bad_response with status 200 when a token is missing.
 */
package eu.solridor.vpn.auth;

/** An error from the auth server, identified by a machine code. */
public final class AuthException extends Exception {
    /** Machine code from the server ({@code detail}), e.g. {@code invalid_code}. */
    public final String code;
    /** HTTP status code. */
    public final int status;
    /** {@code Retry-After} in seconds, 0 when absent. */
    public final int retryAfterSec;

    /**
     * Passing code to super makes getMessage return the machine code, not the text from
     * userMessage.
     */
    public AuthException(String code, int status, int retryAfterSec) {
        super(code);
        this.code = code;
        this.status = status;
        this.retryAfterSec = retryAfterSec;
    }

    /** A message suitable to show the user. */
    public String userMessage() {
        // A switch on a String throws NullPointerException for a null code; every code built in
        // AuthApi is non-null.
        switch (code) {
            case "invalid_code":
                return "Неверный код. Проверьте и введите ещё раз.";
            case "code_expired":
                return "Код истёк. Запросите новый.";
            case "too_many_attempts":
                return "Слишком много неверных попыток. Запросите новый код.";
            case "too_many_requests":
                // A Retry-After header of "30" gives "через 30 с."; a missing or non-numeric
                // header leaves retryAfterSec at 0, so the message without a delay is shown.
                return retryAfterSec > 0
                        ? "Слишком часто. Повторите через " + retryAfterSec + " с."
                        : "Слишком часто. Повторите позже.";
            case "code_delivery_not_configured":
                return "Сервер пока не умеет отправлять коды. Вход недоступен.";
            case "code_delivery_failed":
                return "Не удалось отправить письмо с кодом. Попробуйте ещё раз через минуту.";
            case "method_not_available":
                return "Этот способ входа пока недоступен. Войдите по почте.";
            case "google_login_not_configured":
                return "Вход через Google на сервере пока не настроен.";
            case "google_unavailable":
                return "Сервер не смог проверить вход у Google. Попробуйте позже или войдите по почте.";
            case "invalid_contact":
                return "Проверьте адрес почты или номер телефона (номер — в формате +7…).";
            case "invalid_google_token":
                return "Google не подтвердил вход. Попробуйте ещё раз.";
            // These three codes all end the session, so they share the re-login message.
            case "refresh_token_reused":
            case "invalid_refresh_token":
            case "session_ended":
                return "Сессия завершена. Войдите заново.";
            case "subscription_required":
                return "Нет активной подписки: серверы недоступны.";
            case "primary_unavailable":
                return "Сервер входа временно недоступен: нет связи с основным сервером. "
                        + "Попробуйте позже.";
            case "configs_unavailable":
                return "Сервер пока не выдаёт конфиги. Попробуйте позже.";
            case "no_release":
                return "На сервере пока нет версии для обновления.";
            case "too_many_reports":
                return "Слишком много отчётов за час. Попробуйте позже.";
            // Unlisted codes show the raw code, so a 503 without detail reads "Ошибка сервера
            // (http_503). Попробуйте позже."
            default:
                return "Ошибка сервера (" + code + "). Попробуйте позже.";
        }
    }
}
