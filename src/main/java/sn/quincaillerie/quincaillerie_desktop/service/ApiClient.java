package sn.quincaillerie.quincaillerie_desktop.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.model.ErrorResponse;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

/**
 * Shared plumbing of the static REST services (auth, products, sales, shop): one OkHttp client,
 * one Gson with ISO LocalDateTime handling, the admin headers and the error reading of
 * DeliveryService. Failures surface as IOException with a French message.
 */
final class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * One shared client lets calls reuse its connection pool. Each phase fails with IOException
     * after 30 seconds.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * LocalDateTime is written and read as ISO local text with no zone or offset, in the form
     * yyyy-MM-ddTHH:mm:ss.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonSerializer<LocalDateTime>) (src, type, context) -> new JsonPrimitive(DATE_TIME_FORMATTER.format(src)))
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString(), DATE_TIME_FORMATTER))
            .create();

    private ApiClient() {
    }

    /** URL under SERVER_URL/api, e.g. url("admin/products") . */
    static HttpUrl.Builder url(String path) {
        // path must not begin with a slash, or the URL gets a double slash. A malformed result
        // throws IllegalArgumentException.
        return HttpUrl.get(AppConfig.API_BASE_URL + "/" + path).newBuilder();
    }

    static RequestBody json(Object body) {
        return RequestBody.create(GSON.toJson(body), JSON);
    }

    /** A request carrying the session token and the session's shop. */
    static Request.Builder admin(HttpUrl url) throws IOException {
        return admin(url, SessionManager.getShopId());
    }

    /** A request carrying the session token and the given shop, as every admin call needs. */
    static Request.Builder admin(HttpUrl url, String shopId) throws IOException {
        // Both checks run before any network call, so a missing session fails without reaching the
        // server.
        String token = SessionManager.getToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("Non authentifié. Veuillez vous reconnecter.");
        }
        if (shopId == null || shopId.isEmpty()) {
            throw new IOException("ID du magasin non disponible.");
        }
        return new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId);
    }

    /** Runs the call and returns its body; an unsuccessful answer becomes "failure: server message". */
    static byte[] call(Request request, String failure) throws IOException {
        // try-with-resources closes the response and frees its connection, even when the body is
        // never read.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(failure + ": " + errorMessage(response));
            }
            // A success with no body gives an empty array, not null.
            return response.body() != null ? response.body().bytes() : new byte[0];
        }
    }

    static String callText(Request request, String failure) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(call(request, failure), StandardCharsets.UTF_8);
    }

    /** The "content" array of a page answer, as a list of {@code type}'s elements. */
    static <T> List<T> pageContent(Request request, String failure, Class<T[]> type) throws IOException {
        JsonObject page = GSON.fromJson(callText(request, failure), JsonObject.class);
        // A page without "content" gives an empty list. Arrays.asList is fixed-size and List.of is
        // immutable, so callers cannot add to the result.
        T[] content = GSON.fromJson(page.getAsJsonArray("content"), type);
        return content != null ? Arrays.asList(content) : List.of();
    }

    static String errorMessage(Response response) throws IOException {
        // The body can be read only once. An empty or unparsable body falls to the catch and comes
        // back as raw text. JSON with neither errors nor message gives "HTTP 404"-style text.
        String errorBody = response.body() != null ? response.body().string() : "{}";
        try {
            String message = GSON.fromJson(errorBody, ErrorResponse.class).getFirstErrorMessage();
            return message != null ? message : "HTTP " + response.code();
        } catch (Exception e) {
            return "Erreur inconnue: " + errorBody;
        }
    }
}
