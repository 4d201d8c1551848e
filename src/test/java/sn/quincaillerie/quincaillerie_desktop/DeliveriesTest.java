/*
 * UI tests of the deliveries screens run against the seeded stub server. A driver account posts
 * location updates through the API, and the tests check that the owner's deliveries table,
 * counters, real-time update list and notification panel follow them. Each test gets a driver
 * token and logs in the owner first, and turns off automatic checking of FX-thread exceptions
 * until it ends.
 */
package sn.quincaillerie.quincaillerie_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import sn.quincaillerie.quincaillerie_desktop.model.Delivery;

class DeliveriesTest extends UiTest {

    /** CMD-1005's delivery, in transit with the seeded driver. */
    private static final String DELIVERY = "/driver/deliveries/d0000000-0000-4000-8000-000000000003/location";

    /**
     * Fetched again before each test, so every test posts with a fresh driver session.
     */
    private String driverToken;

    @BeforeEach
    void loginDriverAndOwner() throws Exception {
        // Without internet the map page has no Leaflet, so its scripts fail on the FX thread;
        // the list of updates and the driver label do not depend on them.
        WaitForAsyncUtils.autoCheckException = false;
        driverToken = tokenOf("livreur@qstore.sn", "Livreur@2026");
        loginOwner();
    }

    @AfterEach
    void checkFxExceptionsAgain() {
        // Exceptions collected while checking was off are cleared, so they do not fail the next
        // test once checking is turned back on.
        WaitForAsyncUtils.clearExceptions();
        WaitForAsyncUtils.autoCheckException = true;
    }

    private void driverSends(String status, String message) throws Exception {
        // The JSON is built by concatenation without escaping, so status and message must not
        // contain quotes or backslashes. The latitude 14.7 sent here is what the position check
        // expects.
        post(DELIVERY, driverToken, "{\"latitude\":14.7,\"longitude\":-17.45,\"status\":\"" + status
                + "\",\"message\":\"" + message + "\"}");
    }

    @Test
    void deliveriesListAndCountersFollowTheDriver() throws Exception {
        open("#deliveriesBtn", "#deliveriesTable");
        TableView<Delivery> table = lookup("#deliveriesTable").queryTableView();
        // Five seeded deliveries: the first has no driver and the second is the driver's delivery.
        waitUntil(() -> table.getItems().size() == 5);
        assertEquals("Non assigné", table.getItems().get(0).getDriverName());
        assertEquals("Cheikh Ba", table.getItems().get(1).getDriverName());
        // Seeded counters: one incident, two active deliveries and none completed today.
        waitUntil(() -> text("#incidentsLabel").equals("1"));
        assertEquals("2", text("#activeDeliveriesLabel"));
        assertEquals("0", text("#completedTodayLabel"));

        // Marking the delivery as delivered should move one from active to completed, giving 1 and
        // 1.
        driverSends("DELIVERED", "Colis remis au client");
        // Leaving the screen and opening it again makes it reload its counters.
        open("#dashboardBtn", "#todaySalesLabel");
        open("#deliveriesBtn", "#deliveriesTable");
        waitUntil(() -> text("#completedTodayLabel").equals("1"));
        assertEquals("1", text("#activeDeliveriesLabel"));
    }

    private Node tracking() {
        // The grandparent of the token field is the panel that holds the manual connect controls.
        // It tells apart the two labels that share the id connectionStatusLabel.
        return lookup("#jwtTokenField").<Node>query().getParent().getParent();
    }

    @Test
    void realtimeScreenShowsTheDriversUpdate() throws Exception {
        open("#realtimeDeliveryBtn", "#deliveryUpdatesListView");
        // Selects the status label of the live-update view, not the one inside the tracking panel.
        Labeled status = lookup("#connectionStatusLabel").match(n -> n.getParent() != tracking()).query();
        waitUntil(() -> status.getText().equals("Connecté · suivi actif"));
        driverSends("IN_TRANSIT", "En route vers le client");
        ListView<String> updates = lookup("#deliveryUpdatesListView").queryListView();
        waitUntil(() -> !updates.getItems().isEmpty() && updates.getItems().get(0).contains("Commande CMD-1005"));
        // The time comes from the update's ISO timestamp, e.g. "[09:30:05] Commande …".
        assertTrue(updates.getItems().get(0).matches("\\[\\d\\d:\\d\\d(:\\d\\d)?\\] Commande CMD-1005: En route vers le client \\(Livreur: Cheikh Ba\\)"),
                updates.getItems().get(0));
        assertTrue(text("#driverInfoLabel").startsWith("Livreur: Cheikh Ba | Statut: IN_TRANSIT | Position: "));
        // The comma is replaced by a point so that a locale using decimal commas still matches
        // 14.70000.
        assertTrue(text("#driverInfoLabel").replace(',', '.').contains("14.70000"), text("#driverInfoLabel"));
    }

    @Test
    void trackingPanelConnectsWithTheTokenAndReceivesNotifications() throws Exception {
        open("#realtimeDeliveryBtn", "#jwtTokenField");
        Labeled status = from(tracking()).lookup("#connectionStatusLabel").query();
        ListView<String> notifications = lookup("#notificationListView").queryListView();

        TextField token = lookup("#jwtTokenField").query();
        String sessionToken = token.getText();
        // A bad token must make the connection fail before the real session token is tried.
        interact(() -> token.setText("jeton-invalide"));
        clickOn("#connectButton");
        waitUntil(() -> status.getText().startsWith("Statut: Échec de connexion"));

        interact(() -> token.setText(sessionToken));
        clickOn("#connectButton");
        waitUntil(() -> status.getText().startsWith("Statut: Connecté"));
        driverSends("IN_TRANSIT", "Arrivée dans 10 minutes");
        waitUntil(() -> notifications.getItems().size() == 1);
        assertEquals("[DELIVERY] Livraison CMD-1005: Arrivée dans 10 minutes", notifications.getItems().get(0));

        clickOn("#disconnectButton");
        // Disconnecting clears the notification list.
        waitUntil(() -> notifications.getItems().isEmpty());
    }

    @Test
    void leftRealtimeScreenClosesItsConnections() throws Exception {
        open("#realtimeDeliveryBtn", "#jwtTokenField");
        Labeled status = from(tracking()).lookup("#connectionStatusLabel").query();
        ListView<String> notifications = lookup("#notificationListView").queryListView();
        // These list views belong to the first opening of the screen and are checked again after
        // it is reopened.
        ListView<String> updates = lookup("#deliveryUpdatesListView").queryListView();
        clickOn("#connectButton");
        waitUntil(() -> status.getText().startsWith("Statut: Connecté"));

        // Left for the dashboard and opened again: the update reaches the new view only.
        open("#dashboardBtn", "#todaySalesLabel");
        open("#realtimeDeliveryBtn", "#deliveryUpdatesListView");
        Labeled newStatus = lookup("#connectionStatusLabel").match(n -> n.getParent() != tracking()).query();
        waitUntil(() -> newStatus.getText().equals("Connecté · suivi actif"));
        driverSends("IN_TRANSIT", "En route vers le client");
        ListView<String> newUpdates = lookup("#deliveryUpdatesListView").queryListView();
        waitUntil(() -> !newUpdates.getItems().isEmpty());
        // The old views stay empty, which shows that leaving the screen closed their connections.
        assertEquals(List.of(), updates.getItems());
        assertEquals(List.of(), notifications.getItems());
    }
}
