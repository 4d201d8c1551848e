package sn.quincaillerie.quincaillerie_desktop.service;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;

import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

/**
 * Static client for the authentication endpoints: login, logout and the OTP password reset.
 */
public class AuthService {

    /**
     * @return the server's answer: token, refreshToken, userId, role, userName, email, shopId,
     *         shopName, shopEmail and shopAddress.
     */
    public static JsonObject login(String email, String password) throws IOException {
        // No admin headers here: there is no token yet. Map.of rejects null values, so a null
        // email or password throws NullPointerException before any request.
        Request request = new Request.Builder()
                .url(ApiClient.url("auth/login").build())
                .post(ApiClient.json(Map.of("email", email, "password", password)))
                .build();
        // Returned as a loose JsonObject; LoginController reads each field by name and takes a
        // missing one as null.
        return ApiClient.GSON.fromJson(ApiClient.callText(request, "Échec de la connexion"), JsonObject.class);
    }

    /**
     * Ends the session on the server, then clears the local session whatever the server answered.
     */
    public static void logout() throws IOException {
        String token = SessionManager.getToken();
        try {
            // Without a token there is no server call, only the local clear.
            if (token != null && !token.isEmpty()) {
                Request request = new Request.Builder()
                        .url(ApiClient.url("auth/logout").build())
                        .addHeader("Authorization", "Bearer " + token)
                        .post(ApiClient.json(Map.of()))
                        .build();
                ApiClient.call(request, "Échec de la déconnexion");
            }
        } finally {
            // In finally, so the local session is cleared even when the server call throws; that
            // IOException still reaches the caller.
            SessionManager.clear();
        }
    }

    /** Asks the server to send a one-time code for this account. */
    public static void requestPasswordReset(String email) throws IOException {
        Request request = new Request.Builder()
                .url(ApiClient.url("auth/forgot-password").build())
                .post(ApiClient.json(Map.of("email", email)))
                .build();
        ApiClient.call(request, "Échec de l'envoi du code");
    }

    /**
     * The four values are sent as given; nothing here compares newPassword with confirmPassword.
     */
    public static void resetPasswordWithOtp(String email, String otp, String newPassword, String confirmPassword)
            throws IOException {
        Request request = new Request.Builder()
                .url(ApiClient.url("auth/reset-password").build())
                .post(ApiClient.json(Map.of("email", email, "otp", otp,
                        "newPassword", newPassword, "confirmPassword", confirmPassword)))
                .build();
        ApiClient.call(request, "Échec de la réinitialisation");
    }
}
