/*
 * Drives the orders screen as the owner against the stub's seed data: each test first waits for
 * the eight seeded orders. It then checks the table's columns and the selected order's lines and
 * total. It also checks that accepting or refusing a pending order changes its status, that
 * accepting creates a pending delivery, and that a non-pending order is left alone.
 */
package sn.quincaillerie.quincaillerie_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sn.quincaillerie.quincaillerie_desktop.model.Delivery;
import sn.quincaillerie.quincaillerie_desktop.model.Order;
import sn.quincaillerie.quincaillerie_desktop.service.DeliveryService;

class OrdersTest extends UiTest {

    private TableView<Order> orders;

    @BeforeEach
    void openOrders() {
        loginOwner();
        open("#ordersBtn", "#ordersTable");
        orders = lookup("#ordersTable").queryTableView();
        // The table fills asynchronously, so tests that read it early would find too few rows and
        // order() would throw.
        waitUntil(() -> orders.getItems().size() == 8);
    }

    private Order order(String number) {
        // Throws NoSuchElementException, failing the test, when no row currently in the table has
        // that exact number.
        return orders.getItems().stream().filter(o -> o.getOrderNumber().equals(number)).findFirst().orElseThrow();
    }

    private void select(String number) {
        // The order number is passed as the query, so the node clicked is the one whose text is
        // that number, which selects its row.
        clickOn(lookup(number).<javafx.scene.Node>query());
    }

    @Test
    void listShowsOrdersAndTheSelectedOrdersLines() {
        Order first = orders.getItems().get(0);
        assertEquals("CMD-1001", first.getOrderNumber());
        assertEquals("En attente", first.getStatus());
        assertEquals("Marteau 500 g x2, Tournevis (jeu de 6) x1", first.getProducts());
        assertEquals("12/12/2026", first.getDate());
        assertEquals("Annulée", order("CMD-1008").getStatus());

        select("CMD-1001");
        ListView<String> lines = lookup("#orderItemsList").queryListView();
        waitUntil(() -> lines.getItems().size() == 2);
        assertTrue(lines.getItems().get(0).startsWith("Marteau 500 g  2 x"), lines.getItems().get(0));
        // The greedy ".*: " drops everything up to the last ": " in the label, and the second
        // regex keeps only digits, so grouping separators and the currency word do not matter.
        assertEquals(12500, Long.parseLong(text("#orderTotalLabel").replaceAll(".*: ", "").replaceAll("[^0-9]", "")));
    }

    @Test
    void acceptRefuseAndAnOrderNoLongerPending() throws Exception {
        select("CMD-1001");
        clickOn("#acceptBtn");
        notice("Commande CMD-1001 acceptée.");
        waitUntil(() -> order("CMD-1001").getStatus().equals("Confirmée"));
        // The delivery is checked through the service rather than on screen; its reference is
        // "LIV-" plus the order number, searched in the first 50 deliveries.
        List<Delivery> deliveries = DeliveryService.getAllDeliveriesForShop(0, 50);
        assertTrue(deliveries.stream().anyMatch(d -> d.getReference().equals("LIV-CMD-1001") && d.getStatus().equals("PENDING")));

        select("CMD-1002");
        clickOn("#refuseBtn");
        notice("Commande CMD-1002 refusée.");
        waitUntil(() -> order("CMD-1002").getStatus().equals("Annulée"));

        select("CMD-1003");
        clickOn("#acceptBtn");
        // CMD-1003 is already "Confirmée" in the seed, so accepting it only shows a notice naming
        // it, and the status stays as it was.
        assertTrue(notice("n'est plus en attente").contains("CMD-1003"));
        assertEquals("Confirmée", order("CMD-1003").getStatus());
    }
}
