/*
 * Reads and writes the profile of the session's shop through the admin shop endpoint. A GET
 * returns JSON that Gson maps to a ShopDetailsDto, and a PUT sends the edited DTO back as JSON.
 * Both calls go through ApiClient with the admin request builder and pass a French failure
 * message, and errors reach the caller as IOException.
 */
package sn.quincaillerie.quincaillerie_desktop.service;

import java.io.IOException;

import okhttp3.Request;

import sn.quincaillerie.quincaillerie_desktop.model.ShopDetailsDto;

/**
 * Static client for the shop profile of the session's shop.
 */
public class ShopService {

    public static ShopDetailsDto getShopDetails() throws IOException {
        Request request = ApiClient.admin(ApiClient.url("admin/shop").build()).get().build();
        return ApiClient.GSON.fromJson(ApiClient.callText(request, "Échec du chargement de la boutique"), ShopDetailsDto.class);
    }

    public static void updateShopDetails(ShopDetailsDto shopDetails) throws IOException {
        Request request = ApiClient.admin(ApiClient.url("admin/shop").build())
                .put(ApiClient.json(shopDetails))
                .build();
        // The response body is not read, so a successful PUT returns nothing to the caller.
        ApiClient.call(request, "Échec de l'enregistrement de la boutique");
    }
}
