/*
 * Shows live delivery tracking for the signed-in shop: a status label, a newest-first list of
 * update messages, a driver summary label and an embedded web map. initialize wires the list,
 * loads the map page into the WebView and, when the session holds both a token and a shop id,
 * opens a WebSocket connection and subscribes to the shop's delivery topic. Each incoming
 * DeliveryUpdate is moved onto the JavaFX thread, stored under a driver key, and the whole set is
 * serialized to an array literal and passed to the page's renderDrivers function. Map calls wait
 * for the page load to succeed, and shutdown closes the connection when the view's window stops
 * showing.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import sn.quincaillerie.quincaillerie_desktop.model.DeliveryUpdate;
import sn.quincaillerie.quincaillerie_desktop.service.WebSocketClientService;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class RealtimeDeliveryController {

    /**
     * These four controls are injected by FXML and must be present before initialize runs, since
     * it uses all of them without null checks.
     */
    @FXML
    private Label connectionStatusLabel;
    @FXML
    private Label driverInfoLabel;
    @FXML
    private ListView<String> deliveryUpdatesListView;
    @FXML
    private WebView mapWebView;

    /**
     * Created in initialize, so it stays null only if shutdown is called before then; shutdown
     * checks for that case.
     */
    private WebSocketClientService webSocketClientService;
    private WebEngine webEngine;
    private ObservableList<String> updatesList;
    /**
     * Set only by the load worker listener once the map page has loaded; until then
     * updateMapWithDrivers returns without calling the page, because its script functions do not
     * exist yet.
     */
    private boolean mapReady = false;
    /**
     * Holds the latest update per key from buildDriverKey, so a new update for the same order
     * replaces the old one. Replacing keeps the original insertion position, which fixes the order
     * of the array sent to the map. This class only adds or replaces entries, so every key seen
     * stays on the map.
     */
    private final Map<String, DeliveryUpdate> activeDrivers = new LinkedHashMap<>();

        /**
         * The map HTML starts from these coordinates (setView, shopPosition, customerPosition).
         * The customer point is always these defaults, never a value from the update.
         */
        private static final double DEFAULT_SHOP_LATITUDE = 14.7167;
        private static final double DEFAULT_SHOP_LONGITUDE = -17.4677;
        private static final double DEFAULT_CUSTOMER_LATITUDE = 14.7308;
        private static final double DEFAULT_CUSTOMER_LONGITUDE = -17.4582;

    @FXML
    public void initialize() {
        updatesList = FXCollections.observableArrayList();
        deliveryUpdatesListView.setItems(updatesList);

        // The status starts in the loading state; the WebSocket callbacks or the missing-session
        // branches below move it to connected or offline.
        setConnectionStatus("Connexion en cours…", "realtime-status-loading");
        driverInfoLabel.setText("Chargement de la carte...");

        webEngine = mapWebView.getEngine();
        initializeMap();

        webSocketClientService = new WebSocketClientService();
        // Once the view has left its window, or that window has closed, its connection is closed.
        deliveryUpdatesListView.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty)
                .addListener((obs, wasShowing, showing) -> {
                    // When the view has no scene or window, the flatMap chain yields null, and
                    // null counts as not showing here, so that case also closes the connection.
                    if (!Boolean.TRUE.equals(showing)) {
                        shutdown();
                    }
                });

        String token = SessionManager.getToken();
        String shopId = SessionManager.getShopId();

        // A connection is attempted only when both the token and the shop id are non-null and
        // non-empty; otherwise the list and labels explain which value is missing and no service
        // call is made.
        if (token != null && !token.isEmpty()) {
            if (shopId != null && !shopId.isEmpty()) {
                // The success and error callbacks are not assumed to run on the JavaFX thread, so
                // every change to a control inside them goes through Platform.runLater.
                webSocketClientService.connect(token,
                    sessionId -> {
                        // Successful connection
                        Platform.runLater(() -> {
                            setConnectionStatus("Connecté · suivi actif", "realtime-status");
                        });

                        // The topic ends with the shop id, so only updates for this shop arrive;
                        // for shop id "12" it is /topic/delivery-updates/12.
                        String topic = "/topic/delivery-updates/" + shopId;
                        // The subscription is made only after the connection reports success, and
                        // each decoded DeliveryUpdate is handed to handleDeliveryUpdate.
                        webSocketClientService.subscribe(topic, DeliveryUpdate.class, this::handleDeliveryUpdate);
                    },
                    error -> {
                        Platform.runLater(() -> {
                            setConnectionStatus("Connexion interrompue", "realtime-status-offline");
                            updatesList.add("Connexion au suivi temps réel impossible.");
                            driverInfoLabel.setText("Connexion WebSocket impossible.");
                        });
                    }
                );
            } else {
                Platform.runLater(() -> {
                    setConnectionStatus("Magasin introuvable", "realtime-status-offline");
                    updatesList.add("ID du magasin introuvable. Impossible de recevoir les positions.");
                    driverInfoLabel.setText("ID du magasin introuvable.");
                });
            }
        } else {
            Platform.runLater(() -> {
                setConnectionStatus("Non connecté", "realtime-status-offline");
                updatesList.add("Authentification requise. Connectez-vous pour suivre les livraisons.");
                driverInfoLabel.setText("Authentification requise pour suivre le livreur.");
            });
        }
    }

    /**
     * Keeps the base class "realtime-status" and at most one of the loading or offline modifiers.
     * For example, "realtime-status-offline" leaves the classes realtime-status and
     * realtime-status-offline; a later call with "realtime-status" removes the offline class and
     * adds nothing.
     */
    private void setConnectionStatus(String message, String stateClass) {
        connectionStatusLabel.setText(message);
        // removeAll drops every copy of both modifiers, so repeated calls do not pile up duplicate
        // classes.
        connectionStatusLabel.getStyleClass().removeAll("realtime-status-loading", "realtime-status-offline");
        if (!connectionStatusLabel.getStyleClass().contains("realtime-status")) {
            connectionStatusLabel.getStyleClass().add("realtime-status");
        }
        if (!"realtime-status".equals(stateClass)) {
            connectionStatusLabel.getStyleClass().add(stateClass);
        }
    }

    private void initializeMap() {
        // The page keeps its own state in script variables: one shop marker, one customer marker
        // and driverMap, which holds a marker and a route layer per driver key. renderDrivers
        // draws or moves each listed driver and deletes the keys that are not listed;
        // setDefaultMapState clears all drivers. The route comes from a public routing service,
        // which takes points as longitude,latitude; the returned GeoJSON points are flipped back
        // to latitude,longitude for the map. If the request fails, a dashed straight line is drawn
        // instead. The coordinates are concatenated with Double.toString, which always writes a
        // dot as the decimal separator.
        String mapHtml = "<!DOCTYPE html>" +
                "<html><head>" +
                "<meta charset='UTF-8'>" +
                "<link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css' />" +
                "<style>" +
                "html, body { height: 100%; margin: 0; font-family: 'Inter', 'Segoe UI', system-ui, sans-serif; }" +
                "#map { height: 100%; width: 100%; }" +
                ".leaflet-container { background: #e8eef6; font-family: inherit; }" +
                ".marker-pin { width: 30px; height: 30px; border-radius: 50% 50% 50% 0; transform: rotate(-45deg); border: 3px solid #fff; box-shadow: 0 2px 6px rgba(0,0,0,0.35); display: flex; align-items: center; justify-content: center; }" +
                ".marker-pin span { transform: rotate(45deg); font-size: 13px; }" +
                ".pin-shop { background: #2563eb; } .pin-customer { background: #ef4444; } .pin-driver { background: #10b981; border-radius: 50%; transform: none; }" +
                ".pulse { position: absolute; width: 60px; height: 60px; margin: -15px 0 0 -15px; border-radius: 50%; background: rgba(16,185,129,0.25); animation: pulse 1.8s ease-out infinite; pointer-events: none; }" +
                "@keyframes pulse { 0% { transform: scale(0.4); opacity: 0.9; } 100% { transform: scale(1.6); opacity: 0; } }" +
                ".leaflet-popup-content-wrapper { border-radius: 12px; box-shadow: 0 6px 20px rgba(15,23,42,0.2); }" +
                ".leaflet-popup-content { font-family: inherit; font-size: 13px; }" +
                "</style></head>" +
                "<body><div id='map'></div>" +
                "<script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script>" +
                "<script>" +
                "var map = L.map('map', { zoomControl: true, attributionControl: true, preferCanvas: true }).setView([" + DEFAULT_SHOP_LATITUDE + ", " + DEFAULT_SHOP_LONGITUDE + "], 12);" +
                "L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {" +
                "  maxZoom: 19, attribution: '&copy; OpenStreetMap contributors'" +
                "}).addTo(map);" +
                "var shopPosition = [" + DEFAULT_SHOP_LATITUDE + ", " + DEFAULT_SHOP_LONGITUDE + "];" +
                "var customerPosition = [" + DEFAULT_CUSTOMER_LATITUDE + ", " + DEFAULT_CUSTOMER_LONGITUDE + "];" +
                "var shopMarker = null;" +
                "var customerMarker = null;" +
                "var driverMap = {};" +
                "function escapeHtml(s) {" +
                "  return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');" +
                "}" +
                "function pinIcon(cls, emoji) {" +
                "  return L.divIcon({ className: '', iconSize: [30, 40], iconAnchor: [15, 38], popupAnchor: [0, -38]," +
                "    html: '<div class=\"marker-pin ' + cls + '\"><span>' + emoji + '</span></div>' });" +
                "}" +
                "function ensureShopAndCustomer() {" +
                "  if (shopMarker === null) { shopMarker = L.marker(shopPosition, { icon: pinIcon('pin-shop', '🏪') }).addTo(map); shopMarker.bindPopup('<b>Magasin</b><br>Départ de la commande'); }" +
                "  if (customerMarker === null) { customerMarker = L.marker(customerPosition, { icon: pinIcon('pin-customer', '📍') }).addTo(map); customerMarker.bindPopup('<b>Client</b><br>Destination'); }" +
                "}" +
                "function drawDrivingRoute(startLat, startLng, endLat, endLng, driverKey, driverName, status, orderNumber) {" +
                "  ensureShopAndCustomer();" +
                "  var start = [startLat, startLng];" +
                "  var end = [endLat, endLng];" +
                "  var key = driverKey || driverName || orderNumber || 'driver';" +
                "  var item = driverMap[key];" +
                "  if (!item) { item = { marker: null, halo: null, routeLayer: null }; driverMap[key] = item; }" +
                "  if (item.marker === null) {" +
                "    item.marker = L.marker(start, { icon: L.divIcon({ className: '', iconSize: [34, 34], iconAnchor: [17, 17], html: '<div class=\"marker-pin pin-driver\" style=\"width:28px;height:28px\"><span>🛵</span></div><div class=\"pulse\"></div>' }) }).addTo(map);" +
                "  }" +
                "  item.marker.setLatLng(start);" +
                "  item.marker.bindPopup('<b>' + escapeHtml(driverName) + '</b><br>' + escapeHtml(status) + '<br>Commande: ' + escapeHtml(orderNumber));" +
                "  if (customerMarker !== null) { customerMarker.setLatLng(end); customerMarker.bindPopup('<b>Client</b><br>Commande: ' + escapeHtml(orderNumber)); }" +
                "  var url = 'https://router.project-osrm.org/route/v1/driving/' + start[1] + ',' + start[0] + ';' + end[1] + ',' + end[0] + '?overview=full&geometries=geojson&alternatives=false';" +
                "  fetch(url)" +
                "    .then(function(response) { return response.json(); })" +
                "    .then(function(data) {" +
                "      if (!data.routes || !data.routes[0]) return;" +
                "      var coords = data.routes[0].geometry.coordinates;" +
                "      var routePoints = coords.map(function(point) { return [point[1], point[0]]; });" +
                "      if (item.routeLayer) { map.removeLayer(item.routeLayer); }" +
                "      item.routeLayer = L.layerGroup([" +
                "        L.polyline(routePoints, { color: '#ffffff', weight: 9, opacity: 0.9 })," +
                "        L.polyline(routePoints, { color: '#2563eb', weight: 5.5, opacity: 0.95, lineCap: 'round' })" +
                "      ]).addTo(map);" +
                "      map.fitBounds(L.latLngBounds([shopPosition, start, end]), { padding: [30, 30] });" +
                "    })" +
                "    .catch(function() {" +
                "      if (item.routeLayer) { map.removeLayer(item.routeLayer); }" +
                "      item.routeLayer = L.polyline([start, end], { color: '#2563eb', weight: 4, opacity: 0.7, dashArray: '8 8' }).addTo(map);" +
                "      map.fitBounds(L.latLngBounds([shopPosition, start, end]), { padding: [30, 30] });" +
                "    });" +
                "}" +
                "window.renderDrivers = function(drivers) {" +
                "  ensureShopAndCustomer();" +
                "  var activeKeys = {};" +
                "  drivers.forEach(function(driver) {" +
                "    var driverKey = driver.id || driver.orderNumber || driver.driverName || 'driver';" +
                "    activeKeys[driverKey] = true;" +
                "    drawDrivingRoute(driver.lat, driver.lng, driver.customerLat, driver.customerLng, driverKey, driver.driverName, driver.status, driver.orderNumber);" +
                "  });" +
                "  Object.keys(driverMap).forEach(function(key) {" +
                "    if (!activeKeys[key]) {" +
                "      if (driverMap[key].marker) { map.removeLayer(driverMap[key].marker); }" +
                "      if (driverMap[key].routeLayer) { map.removeLayer(driverMap[key].routeLayer); }" +
                "      delete driverMap[key];" +
                "    }" +
                "  });" +
                "  if (drivers.length > 0) {" +
                "    var bounds = drivers.map(function(driver) { return [driver.lat, driver.lng]; });" +
                "    bounds.push(shopPosition, customerPosition);" +
                "    map.fitBounds(L.latLngBounds(bounds), { padding: [30, 30] });" +
                "  }" +
                "};" +
                "window.setDefaultMapState = function() {" +
                "  ensureShopAndCustomer();" +
                "  Object.keys(driverMap).forEach(function(key) {" +
                "    if (driverMap[key].marker) { map.removeLayer(driverMap[key].marker); }" +
                "    if (driverMap[key].routeLayer) { map.removeLayer(driverMap[key].routeLayer); }" +
                "    delete driverMap[key];" +
                "  });" +
                "  if (customerMarker) { customerMarker.setLatLng(customerPosition); customerMarker.bindPopup('<b>Client</b><br>Destination'); }" +
                "  map.fitBounds(L.latLngBounds([shopPosition, customerPosition]), { padding: [30, 30] });" +
                "};" +
                "</script></body></html>";

        webEngine.loadContent(mapHtml, "text/html");
        // The listener reacts to every state change of the load worker but acts only on SUCCEEDED.
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                mapReady = true;
                // The load worker reports its states on the JavaFX thread, so the label change is
                // simply deferred here.
                Platform.runLater(() -> driverInfoLabel.setText("Carte prête. En attente des mises à jour de livraison."));
                // The page opens with just the shop and customer pins. Drivers received before
                // this point stay in activeDrivers and reach the map with the next update.
                webEngine.executeScript("setDefaultMapState();");
            }
        });
    }

    private void handleDeliveryUpdate(DeliveryUpdate update) {
        // Updates arrive from the WebSocket subscription, so the list, labels and map are only
        // touched inside runLater.
        Platform.runLater(() -> {
            // Update the text list
            String updateMessage = String.format("[%s] Commande %s: %s (Livreur: %s)",
                    update.getTimestamp() != null ? update.getTimestamp().toLocalTime() : "--:--:--",
                    update.getOrderNumber(),
                    update.getMessage(),
                    update.getDriverName());
            // Index 0 puts the newest message first. A null timestamp prints as --:--:--, while
            // other null fields print as the text null.
            updatesList.add(0, updateMessage); // Add to top

                // A missing or blank name falls back to "Livreur", a missing status to "Suivi" and
                // a missing order number to "N/A". Only null triggers the order number fallback,
                // so a blank order number is kept as it is.
                String driverName = update.getDriverName() != null && !update.getDriverName().isBlank()
                    ? update.getDriverName()
                    : "Livreur";
                String status = update.getDeliveryStatus() == null ? "Suivi" : update.getDeliveryStatus();
                String orderNumber = update.getOrderNumber() == null ? "N/A" : update.getOrderNumber();
                // The same key is rebuilt in updateMapWithDrivers and sent to the page as id, so
                // entries on the map line up with entries in activeDrivers.
                String driverKey = buildDriverKey(update, orderNumber, driverName);

            // Driver coordinates are present: show the position
            if (update.getDriverLatitude() != null && update.getDriverLongitude() != null) {
                    // String.format here uses the default locale, so the five-digit coordinates in
                    // the label may show a comma as the decimal separator.
                    activeDrivers.put(driverKey, update);

                    driverInfoLabel.setText(String.format("Livreur: %s | Statut: %s | Position: %.5f, %.5f",
                        driverName,
                        status,
                            update.getDriverLatitude(),
                            update.getDriverLongitude()));
            } else {
                // Even without driver position, show delivery status and default itinerary
                    activeDrivers.put(driverKey, update);
                    // Both branches store the update the same way; they differ only in the label
                    // text, and updateMapWithDrivers supplies the shop coordinates for the missing
                    // position.
                    driverInfoLabel.setText(String.format("Livreur: %s | Statut: %s | Position non disponible; itinéraire par défaut affiché.",
                        driverName,
                        status));
            }

            // The whole driver set is redrawn on every update, not just the one that changed.
            updateMapWithDrivers();
        });
    }

    private void updateMapWithDrivers() {
        // Nothing is sent before the page has loaded, and an empty map would only clear the
        // drivers on the page.
        if (!mapReady || activeDrivers.isEmpty()) {
            return;
        }

        String driversJson = activeDrivers.values().stream()
            .map(update -> {
                String driverName = update.getDriverName() != null && !update.getDriverName().isBlank()
                    ? update.getDriverName()
                    : "Livreur";
                String status = update.getDeliveryStatus() == null ? "Suivi" : update.getDeliveryStatus();
                String orderNumber = update.getOrderNumber() == null ? "N/A" : update.getOrderNumber();
                // Each coordinate falls back on its own: with latitude 14.75 and a null longitude,
                // the driver is drawn at 14.75, -17.4677.
                double driverLat = update.getDriverLatitude() != null
                    ? update.getDriverLatitude().doubleValue()
                    : DEFAULT_SHOP_LATITUDE;
                double driverLng = update.getDriverLongitude() != null
                    ? update.getDriverLongitude().doubleValue()
                    : DEFAULT_SHOP_LONGITUDE;

                // Locale.US forces a dot as the decimal separator, so a value such as 14.716700
                // stays a valid number inside the script literal. The string fields are escaped
                // because the array is pasted directly into the script text.
                return String.format(Locale.US,
                    "{\"id\":\"%s\",\"lat\":%.6f,\"lng\":%.6f,\"customerLat\":%.6f,\"customerLng\":%.6f,\"driverName\":\"%s\",\"status\":\"%s\",\"orderNumber\":\"%s\"}",
                    escapeJs(buildDriverKey(update, orderNumber, driverName)),
                    driverLat,
                    driverLng,
                    DEFAULT_CUSTOMER_LATITUDE,
                    DEFAULT_CUSTOMER_LONGITUDE,
                    escapeJs(driverName),
                    escapeJs(status),
                    escapeJs(orderNumber));
            })
            .collect(Collectors.joining(",", "[", "]"));

        // Every driver missing from this array is removed from the page by renderDrivers.
        webEngine.executeScript("renderDrivers(" + driversJson + ");");
    }

    /**
     * The order number is preferred, then the driver name, and last the caller's fallback values
     * joined by a hyphen. With a blank order number " " and no driver name, the result is "
     * -Livreur", so all such updates share one key and replace each other.
     */
    private String buildDriverKey(DeliveryUpdate update, String orderNumber, String driverName) {
        if (update.getOrderNumber() != null && !update.getOrderNumber().isBlank()) {
            return update.getOrderNumber();
        }
        if (update.getDriverName() != null && !update.getDriverName().isBlank()) {
            return update.getDriverName();
        }
        return orderNumber + "-" + driverName;
    }

    /**
     * Null becomes an empty string. Backslashes are doubled first, so the backslashes added for
     * quotes are not doubled again. Line breaks become spaces, because a raw line break would end
     * a quoted script string.
     */
    private String escapeJs(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", " ")
            .replace("\r", " ");
    }

    /**
     * This can run more than once, from the showing listener and from any outside caller; each
     * call is passed on to disconnect.
     */
    public void shutdown() {
        if (webSocketClientService != null) {
            webSocketClientService.disconnect();
        }
    }
}
