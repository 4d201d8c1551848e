/*
 * Keeps the signed-in user's and shop's session data in static fields and mirrors each value into
 * a per-user java.util.prefs node, so it can still be read after a restart. Each setter writes
 * both the field and the stored key, and removes the key when given null. Each getter returns the
 * field, or the stored value when the field is null. initSession fills everything and stamps the
 * login time, and updateTokens resets that time. Validity checks use a 24-hour window from the
 * stored login time, and the same node also holds the remember-me email, theme and language.
 */
package sn.quincaillerie.quincaillerie_desktop.utils;

import java.time.LocalDateTime;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SessionManager {

    /**
     * In-memory copy. Null means nothing has been set in this run, so the getter falls back to the
     * stored value.
     */
    private static String token;
    private static String refreshToken;
    private static String userId;
    private static String userRole;
    private static String userName;
    private static String userEmail;
    private static String shopId;
    private static String shopName;
    private static String shopEmail;
    private static String shopAddress;
    private static LocalDateTime loginTime;
    /**
     * Kept only in memory and never written to prefs, so it is false after every restart.
     */
    private static boolean isLoggedIn = false;

    // ✅ Préférences utilisateur pour sauvegarder localement
    private static final Preferences prefs = Preferences.userNodeForPackage(SessionManager.class);

    /**
     * Keys under which values are stored in the prefs node. Renaming one leaves values saved under
     * the old name unreachable.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_SHOP_ID = "shop_id";
    private static final String KEY_SHOP_NAME = "shop_name";
    private static final String KEY_SHOP_EMAIL = "shop_email";
    private static final String KEY_SHOP_ADDRESS = "shop_address";
    private static final String KEY_REMEMBER_EMAIL = "remember_email";
    private static final String KEY_SAVED_EMAIL = "saved_email";
    private static final String KEY_THEME = "theme";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LOGIN_TIME = "login_time";

    // Getters and setters
    public static String getToken() {
        // After a restart the field is null, so the token saved by an earlier run is returned.
        // Absent keys yield null.
        return token != null ? token : prefs.get(KEY_TOKEN, null);
    }

    public static void setToken(String token) {
        SessionManager.token = token;
        // Preferences.put throws NullPointerException on a null value, so null is turned into a
        // key removal instead.
        if (token != null) {
            prefs.put(KEY_TOKEN, token);
        } else {
            prefs.remove(KEY_TOKEN);
        }
    }

    public static String getRefreshToken() {
        return refreshToken != null ? refreshToken : prefs.get(KEY_REFRESH_TOKEN, null);
    }

    public static void setRefreshToken(String refreshToken) {
        SessionManager.refreshToken = refreshToken;
        if (refreshToken != null) {
            prefs.put(KEY_REFRESH_TOKEN, refreshToken);
        } else {
            prefs.remove(KEY_REFRESH_TOKEN);
        }
    }

    public static String getUserId() {
        return userId != null ? userId : prefs.get(KEY_USER_ID, null);
    }

    public static void setUserId(String userId) {
        SessionManager.userId = userId;
        if (userId != null) {
            prefs.put(KEY_USER_ID, userId);
        } else {
            prefs.remove(KEY_USER_ID);
        }
    }

    public static String getUserRole() {
        return userRole != null ? userRole : prefs.get(KEY_USER_ROLE, null);
    }

    public static void setUserRole(String userRole) {
        SessionManager.userRole = userRole;
        if (userRole != null) {
            prefs.put(KEY_USER_ROLE, userRole);
        } else {
            prefs.remove(KEY_USER_ROLE);
        }
    }

    public static String getUserName() {
        return userName != null ? userName : prefs.get(KEY_USER_NAME, null);
    }

    public static void setUserName(String userName) {
        SessionManager.userName = userName;
        if (userName != null) {
            prefs.put(KEY_USER_NAME, userName);
        } else {
            prefs.remove(KEY_USER_NAME);
        }
    }

    public static String getUserEmail() {
        return userEmail != null ? userEmail : prefs.get(KEY_USER_EMAIL, null);
    }

    public static void setUserEmail(String userEmail) {
        SessionManager.userEmail = userEmail;
        if (userEmail != null) {
            prefs.put(KEY_USER_EMAIL, userEmail);
        } else {
            prefs.remove(KEY_USER_EMAIL);
        }
    }

    public static String getShopId() {
        return shopId != null ? shopId : prefs.get(KEY_SHOP_ID, null);
    }

    public static void setShopId(String shopId) {
        SessionManager.shopId = shopId;
        if (shopId != null) {
            prefs.put(KEY_SHOP_ID, shopId);
        } else {
            prefs.remove(KEY_SHOP_ID);
        }
    }

    public static String getShopName() {
        return shopName != null ? shopName : prefs.get(KEY_SHOP_NAME, null);
    }

    public static void setShopName(String shopName) {
        SessionManager.shopName = shopName;
        if (shopName != null) {
            prefs.put(KEY_SHOP_NAME, shopName);
        } else {
            prefs.remove(KEY_SHOP_NAME);
        }
    }

    public static String getShopEmail() {
        return shopEmail != null ? shopEmail : prefs.get(KEY_SHOP_EMAIL, null);
    }

    public static void setShopEmail(String shopEmail) {
        SessionManager.shopEmail = shopEmail;
        if (shopEmail != null) {
            prefs.put(KEY_SHOP_EMAIL, shopEmail);
        } else {
            prefs.remove(KEY_SHOP_EMAIL);
        }
    }

    public static String getShopAddress() {
        return shopAddress != null ? shopAddress : prefs.get(KEY_SHOP_ADDRESS, null);
    }

    public static void setShopAddress(String shopAddress) {
        SessionManager.shopAddress = shopAddress;
        if (shopAddress != null) {
            prefs.put(KEY_SHOP_ADDRESS, shopAddress);
        } else {
            prefs.remove(KEY_SHOP_ADDRESS);
        }
    }

    public static LocalDateTime getLoginTime() {
        if (loginTime != null) {
            return loginTime;
        }
        // The time was stored with LocalDateTime.toString in ISO form, so parse reads it back.
        String timeStr = prefs.get(KEY_LOGIN_TIME, null);
        if (timeStr != null) {
            try {
                return LocalDateTime.parse(timeStr);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static void setLoginTime(LocalDateTime loginTime) {
        SessionManager.loginTime = loginTime;
        if (loginTime != null) {
            prefs.put(KEY_LOGIN_TIME, loginTime.toString());
        } else {
            prefs.remove(KEY_LOGIN_TIME);
        }
    }

    public static boolean isLoggedIn() {
        // True when the in-memory flag is set or any token exists, in memory or stored. After a
        // restart with a saved token, this reports logged in even though the flag is false.
        return isLoggedIn || getToken() != null;
    }

    public static void setLoggedIn(boolean loggedIn) {
        // Setting false alone does not make isLoggedIn false while a token remains; clear removes
        // both.
        isLoggedIn = loggedIn;
    }

    // ✅ Session management
    public static void initSession(String token, String refreshToken,
                                   String userId, String userRole,
                                   String userName, String userEmail,
                                   String shopId, String shopName,
                                   String shopEmail, String shopAddress) {
        // Each setter persists at once. A null argument erases that stored value, so omitting shop
        // fields wipes any shop data saved before.
        setToken(token);
        setRefreshToken(refreshToken);
        setUserId(userId);
        setUserRole(userRole);
        setUserName(userName);
        setUserEmail(userEmail);
        setShopId(shopId);
        setShopName(shopName);
        setShopEmail(shopEmail);
        setShopAddress(shopAddress);
        // Starts the 24-hour window used by isSessionValid and isTokenExpired.
        setLoginTime(LocalDateTime.now());
        // The flag is set last, after all values have been stored.
        setLoggedIn(true);
    }

    /**
     * Replaces only the tokens and restarts the 24-hour window. User and shop data stay as they
     * are.
     */
    public static void updateTokens(String token, String refreshToken) {
        setToken(token);
        setRefreshToken(refreshToken);
        setLoginTime(LocalDateTime.now());
    }

    /**
     * Resets every session field and removes its key. The saved email, remember-me flag, theme and
     * language keys are left in place.
     */
    public static void clear() {
        token = null;
        refreshToken = null;
        userId = null;
        userRole = null;
        userName = null;
        userEmail = null;
        shopId = null;
        shopName = null;
        shopEmail = null;
        shopAddress = null;
        loginTime = null;
        isLoggedIn = false;

        // Supprimer de prefs
        prefs.remove(KEY_TOKEN);
        prefs.remove(KEY_REFRESH_TOKEN);
        prefs.remove(KEY_USER_ID);
        prefs.remove(KEY_USER_ROLE);
        prefs.remove(KEY_USER_NAME);
        prefs.remove(KEY_USER_EMAIL);
        prefs.remove(KEY_SHOP_ID);
        prefs.remove(KEY_SHOP_NAME);
        prefs.remove(KEY_SHOP_EMAIL);
        prefs.remove(KEY_SHOP_ADDRESS);
        prefs.remove(KEY_LOGIN_TIME);
    }

    // ✅ Vérification de session (expiration 24h)
    public static boolean isSessionValid() {
        // Example: a login at 08:00 on one day is valid for any current time strictly before 08:00
        // the next day.
        if (!isLoggedIn()) return false;

        LocalDateTime loginTime = getLoginTime();
        if (loginTime == null) return false;

        // At exactly 24 hours, isAfter is false, so the session is invalid while isTokenExpired
        // still returns false.
        return loginTime.plusHours(24).isAfter(LocalDateTime.now());
    }

    public static boolean isTokenExpired() {
        // Mirrors isSessionValid with inverted defaults: not logged in or no login time both count
        // as expired.
        if (!isLoggedIn()) return true;

        LocalDateTime loginTime = getLoginTime();
        if (loginTime == null) return true;

        // Uses a strict isBefore, so the exact 24-hour instant is not yet counted as expired.
        return loginTime.plusHours(24).isBefore(LocalDateTime.now());
    }

    // ✅ Gestion de l'email sauvegardé ("Remember me")
    public static void saveEmail(String email) {
        // The email must be non-null, because Preferences.put rejects null. The email and the flag
        // are always written together here.
        prefs.put(KEY_SAVED_EMAIL, email);
        prefs.putBoolean(KEY_REMEMBER_EMAIL, true);
    }

    public static String getSavedEmail() {
        // The saved email is returned only while the remember-me flag is true.
        if (prefs.getBoolean(KEY_REMEMBER_EMAIL, false)) {
            return prefs.get(KEY_SAVED_EMAIL, null);
        }
        return null;
    }

    public static void clearSavedEmail() {
        // Removing both keys makes getSavedEmail and isRememberMeEnabled return their defaults
        // again.
        prefs.remove(KEY_SAVED_EMAIL);
        prefs.remove(KEY_REMEMBER_EMAIL);
    }

    public static boolean isRememberMeEnabled() {
        return prefs.getBoolean(KEY_REMEMBER_EMAIL, false);
    }

    // ✅ Theme management
    public static void saveTheme(String theme) {
        prefs.put(KEY_THEME, theme);
    }

    public static String getTheme() {
        // Returns "light" until a theme has been saved. The value survives clear but not
        // clearAllPreferences.
        return prefs.get(KEY_THEME, "light");
    }

    // ✅ Language management
    public static void saveLanguage(String language) {
        prefs.put(KEY_LANGUAGE, language);
    }

    public static String getLanguage() {
        // Returns "fr" until a language has been saved.
        return prefs.get(KEY_LANGUAGE, "fr");
    }

    // ✅ Debug info
    public static String getSessionInfo() {
        // Built through the getters, so it shows stored values after a restart. Missing values are
        // appended as the text "null".
        StringBuilder info = new StringBuilder();
        info.append("=== SESSION INFO ===\n");
        info.append("Utilisateur: ").append(getUserName()).append("\n");
        info.append("Email: ").append(getUserEmail()).append("\n");
        info.append("Rôle: ").append(getUserRole()).append("\n");
        info.append("ID: ").append(getUserId()).append("\n");
        info.append("Shop ID: ").append(getShopId()).append("\n");
        info.append("Shop Name: ").append(getShopName()).append("\n");
        info.append("Shop Email: ").append(getShopEmail()).append("\n");
        info.append("Shop Address: ").append(getShopAddress()).append("\n");
        info.append("Connecté: ").append(isLoggedIn()).append("\n");
        // Calling this also reads the login time, which may be parsed from prefs.
        info.append("Session valide: ").append(isSessionValid()).append("\n");
        info.append("Login time: ").append(getLoginTime()).append("\n");
        return info.toString();
    }

    // ✅ Role checking
    public static boolean hasRole(String role) {
        String userRole = getUserRole();
        // An exact, case-sensitive match. A null stored role never matches, and hasRole(null) is
        // false.
        return userRole != null && userRole.equals(role);
    }

    public static boolean isAdmin() {
        // Two role names count as admin.
        return "SUPER_ADMIN".equals(getUserRole()) ||
                "SHOP_OWNER".equals(getUserRole());
    }

    public static boolean isDelivery() {
        return "DELIVERY".equals(getUserRole());
    }

    public static boolean isClient() {
        return "CLIENT".equals(getUserRole());
    }

    public static boolean isEmployee() {
        return "EMPLOYEE".equals(getUserRole());
    }

    // ✅ Utility for testing
    public static void mockLogin(String token, String userId, String role) {
        // Persists to prefs like a real login, so the mock session is still there on the next
        // start. It sets no refresh token, so any refresh token stored earlier stays.
        setToken(token);
        setUserId(userId);
        setUserRole(role);
        setUserName("Utilisateur Test");
        setUserEmail("test@test.com");
        // Generates a new random shop id on every call.
        setShopId(UUID.randomUUID().toString());
        setShopName("Test Shop");
        setShopEmail("test@shop.com");
        setShopAddress("123 Test Street");
        setLoginTime(LocalDateTime.now());
        setLoggedIn(true);
    }

    public static void clearAllPreferences() {
        try {
            // Wipes every key in the node, including theme, language and remember-me data that
            // clear keeps.
            prefs.clear();
        } catch (BackingStoreException e) {
            // If the store cannot be cleared, the error is printed and the in-memory reset below
            // still runs.
            e.printStackTrace();
        }
        // Resets the static fields, which prefs.clear does not touch.
        clear();
    }
}
