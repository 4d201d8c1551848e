/*
 * Each method builds an OkHttp request through ApiClient, which adds the token and shopId headers
 * and turns an unsuccessful answer into an IOException with a French prefix. Answers are decoded
 * with ApiClient's Gson. The listing methods read the "content" array of a paged answer. Every
 * call blocks until the server answers. cancelStockExits replays stock exits as entries and
 * carries on past failures.
 */
package sn.quincaillerie.quincaillerie_desktop.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.model.StockAdjustmentRequestDto;

/**
 * Static client for the admin product and stock endpoints.
 */
public class ProductService {

    /**
     * One page of the shop's products whose name or barcode contains query (empty: all), in the
     * given category (null: all).
     */
    public static List<Product> searchProducts(String shopId, String query, String category, int page, int size)
            throws IOException {
        // The query parameter is always sent, so an empty or null search becomes "query=". The
        // category is left out entirely when it is null.
        HttpUrl.Builder url = ApiClient.url("admin/products/search")
                .addQueryParameter("query", query != null ? query : "")
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("size", String.valueOf(size));
        if (category != null) {
            url.addQueryParameter("category", category);
        }
        // Here the caller's shop id is used instead of the session's.
        return ApiClient.pageContent(ApiClient.admin(url.build(), shopId).get().build(), "Échec de la recherche des produits",
                Product[].class);
    }

    public static List<Product> getAllProductsForShop(int page, int size) throws IOException {
        HttpUrl url = ApiClient.url("admin/products")
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("size", String.valueOf(size))
                .build();
        return ApiClient.pageContent(ApiClient.admin(url).get().build(), "Échec de la récupération des produits",
                Product[].class);
    }

    /** @return the product with this barcode, or null when the shop has none. */
    public static Product getProductByBarcode(String barcode, String shopId) throws IOException {
        // addPathSegment percent-encodes the barcode, so "A/B" stays one segment, "A%2FB".
        HttpUrl url = ApiClient.url("admin/products/barcode").addPathSegment(barcode).build();
        Request request = ApiClient.admin(url, shopId).get().build();
        try (Response response = ApiClient.CLIENT.newCall(request).execute()) {
            // 404 is checked before isSuccessful, so an unknown barcode returns null instead of
            // throwing.
            if (response.code() == 404) {
                return null;
            }
            if (!response.isSuccessful()) {
                throw new IOException("Échec de la recherche par code-barres: " + ApiClient.errorMessage(response));
            }
            return ApiClient.GSON.fromJson(response.body().string(), Product.class);
        }
    }

    public static void adjustProductStock(StockAdjustmentRequestDto adjustment) throws IOException {
        Request request = ApiClient.admin(ApiClient.url("admin/stock/adjust").build())
                .post(ApiClient.json(adjustment))
                .build();
        ApiClient.call(request, "Échec de l'ajustement du stock");
    }

    /**
     * Puts back the stock exits of a sale that was not saved: each is posted again as an ENTRY of
     * the same quantity.
     */
    public static void cancelStockExits(List<StockAdjustmentRequestDto> exits) {
        // Each request object is changed in place, so after the call the caller's exits are ENTRY
        // requests with the reason "Vente annulée".
        for (StockAdjustmentRequestDto exit : exits) {
            exit.setAdjustmentType("ENTRY");
            exit.setReason("Vente annulée");
            try {
                // A failed entry is only logged to stderr and the loop moves on to the next exit.
                // The method therefore never throws, and the stock can be restored for only some
                // of the products.
                adjustProductStock(exit);
            } catch (IOException e) {
                System.err.println("Impossible de rétablir le stock: " + e.getMessage());
            }
        }
    }

    /** Creates a product in the session's shop and returns it as stored. */
    public static Product createProduct(String name, String barcode, String categoryName, double price, int quantity,
            int minStockAlert, String imageUrl) throws IOException {
        // A HashMap is used because barcode, categoryName and imageUrl may be null, and Map.of
        // rejects nulls. By default Gson leaves null values out of the JSON body.
        Map<String, Object> product = new HashMap<>();
        product.put("name", name);
        product.put("barcode", barcode);
        product.put("categoryName", categoryName);
        product.put("price", price);
        product.put("quantity", quantity);
        product.put("minStockAlert", minStockAlert);
        product.put("imageUrl", imageUrl);
        Request request = ApiClient.admin(ApiClient.url("admin/products").build())
                .post(ApiClient.json(product))
                .build();
        // The product is parsed from the server's answer, so it carries the server-side fields
        // such as id and status.
        return ApiClient.GSON.fromJson(ApiClient.callText(request, "Échec de la création du produit"), Product.class);
    }
}
