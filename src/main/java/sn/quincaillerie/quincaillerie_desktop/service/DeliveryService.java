/*
 * Fetches delivery data for the signed-in admin's shop from the REST API: a paged list of
 * deliveries and three dashboard counters (active, completed today, with incidents). Each public
 * method follows the same sequence. It reads the token and shop id from SessionManager and throws
 * an IOException if either is null or empty. It then sends a blocking GET with a bearer
 * Authorization header and a shopId header. A non-2xx reply is turned into an IOException through
 * parseErrorMessage; otherwise the body is decoded. The static OkHttpClient and Gson instances are
 * shared by all calls, and execute() blocks the calling thread until the reply arrives or a
 * timeout expires.
 */
package sn.quincaillerie.quincaillerie_desktop.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.model.Delivery;
import sn.quincaillerie.quincaillerie_desktop.model.DeliveryDto;
import sn.quincaillerie.quincaillerie_desktop.model.ErrorResponse;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class DeliveryService {

    /**
     * Every endpoint in this class is built from this path: the list query appends ?page=&size=,
     * and the counters append /active-count, /completed-today-count or /incident-count.
     */
    private static final String BASE_URL = AppConfig.API_BASE_URL + "/admin/deliveries";
    private static final int CONNECT_TIMEOUT = 30; // seconds
    private static final int READ_TIMEOUT = 30; // seconds
    private static final int WRITE_TIMEOUT = 30; // seconds

    /**
     * One client is shared by all methods so its connection pool is reused; the connect, read and
     * write phases each fail after 30 seconds with an IOException from execute().
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build();

    // Pour (dé)sérialiser les timestamps de l'API (format ISO_LOCAL_DATE_TIME)
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    /**
     * The LocalDateTime serializer and deserializer make DTO timestamps round-trip as ISO local
     * date-time strings without an offset; a string that carries a zone or offset makes parse
     * throw during deserialization.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonSerializer<LocalDateTime>) (src, typeOfSrc,
                            context) -> new JsonPrimitive(DATE_TIME_FORMATTER.format(src)))
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonDeserializer<LocalDateTime>) (json, typeOfT,
                            context) -> LocalDateTime.parse(json.getAsString(), DATE_TIME_FORMATTER))
            .create();

    /**
     * Reads the error body once, since an OkHttp body can be consumed only once, and returns the
     * first message from the server's ErrorResponse JSON. Any failure falls back to "Erreur
     * inconnue: " followed by the raw body. This includes invalid JSON, and an empty body for
     * which Gson returns null so the method call throws.
     */
    private static String parseErrorMessage(Response response) throws IOException {
        String errorBody = response.body() != null ? response.body().string() : "{}";
        try {
            ErrorResponse errorResponse = gson.fromJson(errorBody, ErrorResponse.class);
            return errorResponse.getFirstErrorMessage();
        } catch (Exception e) {
            return "Erreur inconnue: " + errorBody;
        }
    }

    /**
     * Récupère toutes les livraisons pour le magasin de l'admin connecté,
     * avec pagination.
     * 
     * @param page Numéro de la page.
     * @param size Nombre d'éléments par page.
     * @return Liste des objets Delivery.
     * @throws IOException En cas d'erreur réseau ou d'API.
     */
    public static List<Delivery> getAllDeliveriesForShop(int page, int size) throws IOException {
        // Both session values must be present before any request is built; an empty string is
        // rejected the same way as null.
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        if (token == null || token.isEmpty()) {
            throw new IOException("Non authentifié. Veuillez vous reconnecter.");
        }
        if (shopId == null || shopId.isEmpty()) {
            throw new IOException("ID du magasin non disponible.");
        }

        // page and size are passed through unchecked, e.g. page 0 and size 20 give
        // BASE_URL?page=0&size=20.
        String url = String.format("%s?page=%d&size=%d", BASE_URL, page, size);

        Request httpRequest = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .build();

        // try-with-resources closes the response and releases its connection on the success path
        // and on both thrown error paths.
        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                String errorMessage = parseErrorMessage(response);
                throw new IOException("Échec de la récupération des livraisons: " + errorMessage);
            }

            String responseBody = response.body().string();
            // Parse la réponse paginée
            JsonObject jsonObject = gson.fromJson(responseBody, JsonObject.class);
            // The reply is a page object; only its content array is read and the surrounding
            // paging fields are ignored. If content is absent, getAsJsonArray yields null.
            JsonArray contentArray = jsonObject.getAsJsonArray("content");

            // Gson returns null for a null element, which the next check turns into an empty list;
            // an empty array gives a zero-length array and so an empty list as well.
            DeliveryDto[] deliveryDtoArray = gson.fromJson(contentArray, DeliveryDto[].class);

            if (deliveryDtoArray == null) {
                return Collections.emptyList();
            }

            // Each DTO is wrapped by the Delivery constructor, and a new list is built on every
            // call.
            return Arrays.stream(deliveryDtoArray)
                    .map(Delivery::new) // Convertit DeliveryDto en Delivery
                    .collect(Collectors.toList());
        }
    }

    /**
     * Récupère le nombre de livraisons actives.
     * 
     * @return Le nombre de livraisons actives.
     * @throws IOException En cas d'erreur réseau ou d'API.
     */
    public static int getActiveDeliveriesCount() throws IOException {
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        if (token == null || token.isEmpty()) {
            throw new IOException("Non authentifié. Veuillez vous reconnecter.");
        }
        if (shopId == null || shopId.isEmpty()) {
            throw new IOException("ID du magasin non disponible.");
        }

        // The counter endpoint's body is read as a bare JSON number, which Gson decodes as an
        // Integer and the method unboxes to int.
        String url = String.format("%s/active-count", BASE_URL);

        Request httpRequest = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .build();

        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                String errorMessage = parseErrorMessage(response);
                throw new IOException("Échec de la récupération du nombre de livraisons actives: " + errorMessage);
            }

            String responseBody = response.body().string();
            return gson.fromJson(responseBody, Integer.class);
        }
    }

    /**
     * Récupère le nombre de livraisons terminées aujourd'hui.
     * 
     * @return Le nombre de livraisons terminées aujourd'hui.
     * @throws IOException En cas d'erreur réseau ou d'API.
     */
    public static int getCompletedDeliveriesTodayCount() throws IOException {
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        if (token == null || token.isEmpty()) {
            throw new IOException("Non authentifié. Veuillez vous reconnecter.");
        }
        if (shopId == null || shopId.isEmpty()) {
            throw new IOException("ID du magasin non disponible.");
        }

        // Same request shape as getActiveDeliveriesCount; only the path suffix and the
        // error-message prefix differ.
        String url = String.format("%s/completed-today-count", BASE_URL);

        Request httpRequest = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .build();

        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                String errorMessage = parseErrorMessage(response);
                throw new IOException("Échec de la récupération du nombre de livraisons terminées aujourd'hui: "
                        + errorMessage);
            }

            String responseBody = response.body().string();
            return gson.fromJson(responseBody, Integer.class);
        }
    }

    /**
     * Récupère le nombre de livraisons avec incidents.
     * 
     * @return Le nombre de livraisons avec incidents.
     * @throws IOException En cas d'erreur réseau ou d'API.
     */
    public static int getIncidentDeliveriesCount() throws IOException {
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        if (token == null || token.isEmpty()) {
            throw new IOException("Non authentifié. Veuillez vous reconnecter.");
        }
        if (shopId == null || shopId.isEmpty()) {
            throw new IOException("ID du magasin non disponible.");
        }

        // Same pattern again, with the incident-count suffix; the reply is decoded as a single
        // integer.
        String url = String.format("%s/incident-count", BASE_URL);

        Request httpRequest = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .build();

        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                String errorMessage = parseErrorMessage(response);
                throw new IOException(
                        "Échec de la récupération du nombre de livraisons avec incidents: " + errorMessage);
            }

            String responseBody = response.body().string();
            return gson.fromJson(responseBody, Integer.class);
        }
    }
}
