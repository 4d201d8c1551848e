package sn.quincaillerie.quincaillerie_desktop.config;

/**
 * Configuration centralisée pour les URLs du backend et du WebSocket.
 *
 * Variable d'environnement absente → URL par défaut
 * Pour pointer vers un autre serveur → définir SERVER_URL=https://autre.example.com
 *
 * Exemple de définition de la variable sous Windows (PowerShell) :
 *   $env:SERVER_URL = "https://votre-serveur.example"
 *
 * Sous Linux/Mac :
 *   export SERVER_URL=https://votre-serveur.example
 */
public final class AppConfig {

    private AppConfig() {}

    /** URL racine du backend (sans slash final). */
    private static final String ENV_SERVER_URL = System.getenv("SERVER_URL");
    public static final String SERVER_URL =
            (ENV_SERVER_URL != null && !ENV_SERVER_URL.isBlank())
                    ? ENV_SERVER_URL.replaceAll("/+$", "")
                    : "https://api-backend.example";

    /** URL de base de l'API REST (SERVER_URL + "/api"). */
    public static final String API_BASE_URL = SERVER_URL + "/api";

    /** URL du point d'entrée WebSocket STOMP. */
    public static final String WS_URL = SERVER_URL.replaceFirst("^http", "ws") + "/ws";
}
