/*
 * Calls the admin order endpoints for the current shop: it lists live orders as display-ready
 * Order rows, loads one order's line items, and posts accept or refuse actions. All three request
 * paths read the token and shop id from SessionManager, reject blank values before any network
 * call, and send them as bearer Authorization and shopId headers through one shared blocking
 * OkHttpClient. Replies are parsed by hand with JsonParser instead of being bound to classes. The
 * private helpers getString, parseAmount, mapStatus, formatDate and getProductsSummary turn
 * missing, null or blank fields into placeholder text, zero amounts or French labels. A non-2xx
 * reply is thrown as an IOException carrying the raw error body.
 */
package sn.quincaillerie.quincaillerie_desktop.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sn.quincaillerie.quincaillerie_desktop.config.AppConfig;
import sn.quincaillerie.quincaillerie_desktop.model.Order;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class OrderService {

    private static final String BASE_URL = AppConfig.API_BASE_URL + "/admin/orders";

    /**
     * Shared by all requests of this class; connect, read and write each time out after 30
     * seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Fetches the shop's realtime orders and maps each JSON object to an Order whose text fields
     * are already formatted for display; an empty array gives an empty list.
     */
    public static List<Order> getRealtimeOrders() throws IOException {
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        // isBlank treats whitespace-only values as missing too.
        if (token == null || token.isBlank() || shopId == null || shopId.isBlank()) {
            throw new IOException("Utilisateur non authentifié ou ID du magasin indisponible.");
        }

        Request request = new Request.Builder()
                .url(BASE_URL + "/realtime")
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String body = response.body() != null ? response.body().string() : "{}";
                throw new IOException("Échec du chargement des commandes: " + body);
            }

            // A null body is read as an empty array, so the loop runs zero times and an empty list
            // is returned.
            String responseBody = response.body() != null ? response.body().string() : "[]";
            JsonArray array = JsonParser.parseString(responseBody).getAsJsonArray();
            List<Order> orders = new ArrayList<>();

            for (JsonElement element : array) {
                JsonObject orderJson = element.getAsJsonObject();
                // orderId has no placeholder and may stay null, unlike the display fields below,
                // which fall back to French placeholder text.
                String orderId = getString(orderJson, "orderId", null);
                String orderNumber = getString(orderJson, "orderNumber", "CMD-NA");
                String customer = getString(orderJson, "customerName", "Client non identifié");
                String phone = getString(orderJson, "customerPhone", "N/A");
                String address = getString(orderJson, "deliveryAddress", "Adresse non disponible");
                // Missing or unparseable totals become 0; the BigDecimal is converted to double
                // only when the Order is built.
                BigDecimal amount = parseAmount(orderJson.get("totalAmount"));
                // A missing status defaults to PENDING, which mapStatus shows as "En attente".
                String status = mapStatus(getString(orderJson, "status", "PENDING"));
                String date = formatDate(getString(orderJson, "createdAt", ""));
                String products = getProductsSummary(orderJson);

                orders.add(new Order(
                        orderId,
                        orderNumber,
                        customer,
                        phone,
                        address,
                        amount.doubleValue(),
                        status,
                        date,
                        products));
            }

            return orders;
        }
    }

    /**
     * Result of getOrderDetail: the parsed line items plus the order total as read from the
     * payload, which is not recomputed from the items.
     */
    public static class OrderDetailSummary {
        private final List<OrderItemDetail> items;
        private final BigDecimal totalAmount;

        public OrderDetailSummary(List<OrderItemDetail> items, BigDecimal totalAmount) {
            this.items = items;
            this.totalAmount = totalAmount;
        }

        public List<OrderItemDetail> getItems() {
            return items;
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }
    }

    /**
     * One parsed order line holding name, image reference, quantity, unit price and line total;
     * the values are stored as given, without validation.
     */
    public static class OrderItemDetail {
        private final String productName;
        private final String productImage;
        private final int quantity;
        private final BigDecimal unitPrice;
        private final BigDecimal totalPrice;

        public OrderItemDetail(String productName, String productImage, int quantity, BigDecimal unitPrice,
                BigDecimal totalPrice) {
            this.productName = productName;
            this.productImage = productImage;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.totalPrice = totalPrice;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductImage() {
            return productImage;
        }

        public int getQuantity() {
            return quantity;
        }

        public BigDecimal getUnitPrice() {
            return unitPrice;
        }

        public BigDecimal getTotalPrice() {
            return totalPrice;
        }
    }

    /**
     * Loads one order by id and builds an OrderDetailSummary; orderId is appended to the path as
     * is, without URL encoding.
     */
    public static OrderDetailSummary getOrderDetail(String orderId) throws IOException {
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        if (token == null || token.isBlank() || shopId == null || shopId.isBlank() || orderId == null
                || orderId.isBlank()) {
            throw new IOException("Impossible de charger les détails de la commande: session ou commande invalide.");
        }

        Request request = new Request.Builder()
                .url(BASE_URL + "/" + orderId)
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String body = response.body() != null ? response.body().string() : "{}";
                throw new IOException("Échec du chargement du détail: " + body);
            }

            String responseBody = response.body() != null ? response.body().string() : "{}";
            // An absent body is treated as {}, which yields no items and a zero total.
            JsonObject payload = JsonParser.parseString(responseBody).getAsJsonObject();

            List<OrderItemDetail> items = new ArrayList<>();
            // Missing or JSON-null items become an empty array, so the loop below does nothing.
            JsonArray itemsArray = payload.has("items") && payload.get("items") != null && !payload.get("items").isJsonNull()
                    ? payload.getAsJsonArray("items")
                    : new JsonArray();

            for (JsonElement itemElement : itemsArray) {
                JsonObject itemJson = itemElement.getAsJsonObject();
                BigDecimal unitPrice = parseAmount(itemJson.get("unitPrice"));
                BigDecimal totalPrice = parseAmount(itemJson.get("totalPrice"));
                // Quantity defaults to 0 here when absent or null, whereas getProductsSummary
                // defaults it to 1.
                Integer quantity = itemJson.has("quantity") && !itemJson.get("quantity").isJsonNull()
                        ? itemJson.get("quantity").getAsInt() : 0;
                // Recalcule le total de la ligne s'il n'est pas fourni
                if (totalPrice.compareTo(BigDecimal.ZERO) == 0 && quantity > 0) {
                    // For example, unitPrice 1500 and quantity 3 with a missing total give 4500;
                    // with quantity 0 the zero total is kept.
                    totalPrice = unitPrice.multiply(BigDecimal.valueOf(quantity));
                }
                // Image lookup order is productImage, then imageUrl, then the nested product
                // object's imageUrl and productImage, else an empty string. The inner getString
                // calls run even when the outer key is present, because Java evaluates arguments
                // first.
                String productImage = getString(itemJson, "productImage", getString(itemJson, "imageUrl", ""));
                if (productImage.isBlank() && itemJson.has("product") && itemJson.get("product").isJsonObject()) {
                    JsonObject productJson = itemJson.getAsJsonObject("product");
                    productImage = getString(productJson, "imageUrl", getString(productJson, "productImage", ""));
                }

                // The name falls back from productName to name to the literal "Produit".
                items.add(new OrderItemDetail(
                        getString(itemJson, "productName", getString(itemJson, "name", "Produit")),
                        productImage,
                        quantity,
                        unitPrice,
                        totalPrice
                ));
            }

            BigDecimal totalAmount = parseAmount(payload.get("totalAmount"));
            return new OrderDetailSummary(items, totalAmount);
        }
    }

    /**
     * Posts to /{orderId}/accept. Both public actions go through submitStatusUpdate, which throws
     * on any non-2xx reply and otherwise returns nothing.
     */
    public static void acceptOrder(String orderId) throws IOException {
        submitStatusUpdate(orderId, "accept");
    }

    /**
     * Same request as acceptOrder, with the refuse path segment.
     */
    public static void refuseOrder(String orderId) throws IOException {
        submitStatusUpdate(orderId, "refuse");
    }

    /**
     * Builds a POST to BASE_URL/{orderId}/{action} with an empty JSON object as body; the action
     * segment is inserted as given, so the callers decide which endpoint is hit.
     */
    private static void submitStatusUpdate(String orderId, String action) throws IOException {
        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        if (token == null || token.isBlank() || shopId == null || shopId.isBlank() || orderId == null || orderId.isBlank()) {
            throw new IOException("Impossible de mettre à jour la commande: session ou commande invalide.");
        }

        // The userId header is sent as an empty string when the session has no user id, so the
        // header is always present.
        Request request = new Request.Builder()
                .url(BASE_URL + "/" + orderId + "/" + action)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("shopId", shopId)
                .addHeader("userId", SessionManager.getUserId() != null ? SessionManager.getUserId() : "")
                .post(RequestBody.create(
                        "{}",
                        MediaType.get("application/json; charset=utf-8")))
                .build();

        // The success body is not read; try-with-resources still closes the response.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String body = response.body() != null ? response.body().string() : "{}";
                throw new IOException("Échec de la confirmation de commande: " + body);
            }
        }
    }

    /**
     * Returns defaultValue when the key is missing, JSON null or a blank string. Otherwise it
     * returns the element's string form, so a number comes back as its text, e.g. 42 as "42".
     */
    private static String getString(JsonObject object, String key, String defaultValue) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull() || element.getAsString() == null || element.getAsString().isBlank()) {
            return defaultValue;
        }
        return element.getAsString();
    }

    /**
     * Builds the products column. A non-blank itemSummary from the server wins; otherwise each
     * item becomes "name xqty", joined by ", ", e.g. "Ciment x2, Vis x10". Without an items array
     * the text is "Aucun produit", while an empty items array yields an empty string.
     */
    private static String getProductsSummary(JsonObject orderJson) {
        String itemSummary = getString(orderJson, "itemSummary", "");
        if (!itemSummary.isBlank()) {
            return itemSummary;
        }

        JsonElement items = orderJson.get("items");
        if (items != null && items.isJsonArray()) {
            List<String> names = new ArrayList<>();
            for (JsonElement itemElement : items.getAsJsonArray()) {
                JsonObject item = itemElement.getAsJsonObject();
                String productName = getString(item, "productName", getString(item, "name", "Produit"));
                // Quantity 1 is assumed when the key is absent.
                int quantity = item.has("quantity") ? item.get("quantity").getAsInt() : 1;
                names.add(productName + " x" + quantity);
            }
            return String.join(", ", names);
        }

        return "Aucun produit";
    }

    /**
     * Tries the numeric reading first, then parses the element's string form. A missing or null
     * element, or one that fails both readings, yields BigDecimal.ZERO, so one bad amount shows as
     * 0 instead of failing the whole list or detail.
     */
    private static BigDecimal parseAmount(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return BigDecimal.ZERO;
        }
        try {
            return element.getAsBigDecimal();
        } catch (Exception ignored) {
            try {
                return new BigDecimal(element.getAsString());
            } catch (Exception e) {
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * Maps server status codes to French labels, ignoring case; CANCELLED and REFUSED share
     * "Annulée". Unknown codes keep their original case with underscores replaced by spaces, e.g.
     * "in_transit" becomes "in transit".
     */
    private static String mapStatus(String status) {
        if (status == null || status.isBlank()) {
            return "En attente";
        }
        return switch (status.toUpperCase()) {
            case "PENDING" -> "En attente";
            case "CONFIRMED" -> "Confirmée";
            case "PREPARING" -> "En préparation";
            case "READY_FOR_PICKUP" -> "Prête";
            case "DELIVERED" -> "Livrée";
            case "CANCELLED", "REFUSED" -> "Annulée";
            case "ASSIGNED" -> "Assignée";
            default -> status.replace("_", " ");
        };
    }

    /**
     * Shows only the day part, as dd/MM/yyyy. The input is parsed first as an ISO local date-time,
     * then as a plain ISO date. A string with an offset or zone suffix fails both parses and is
     * returned unchanged, and blank input shows "-".
     */
    private static String formatDate(String rawDate) {
        if (rawDate == null || rawDate.isBlank()) {
            return "-";
        }
        try {
            return LocalDateTime.parse(rawDate).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (Exception ignored) {
            try {
                return LocalDate.parse(rawDate).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            } catch (Exception e) {
                return rawDate;
            }
        }
    }
}
