/*
 * Shows the shop's orders in a table whose columns are bound to Order getters. Selecting a row
 * loads that order's lines, and the accept and refuse actions act on the selected row, then reload
 * the list. Each server call runs on a new thread, and its result or error returns to the FX
 * thread through Platform.runLater before any control is touched. The table items, the line list
 * and the total label are the only state these methods share.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import sn.quincaillerie.quincaillerie_desktop.model.Order;
import sn.quincaillerie.quincaillerie_desktop.service.OrderService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;

/**
 * The shop's online orders: the list, the lines of the selected order, and accepting or refusing
 * it. Every server call runs on a background thread.
 */
public class OrdersController {

    @FXML private TableView<Order> ordersTable;
    @FXML private TableColumn<Order, String> orderNumberCol;
    @FXML private TableColumn<Order, String> customerCol;
    @FXML private TableColumn<Order, String> phoneCol;
    @FXML private TableColumn<Order, String> addressCol;
    @FXML private TableColumn<Order, Double> amountCol;
    @FXML private TableColumn<Order, String> statusCol;
    @FXML private TableColumn<Order, String> dateCol;
    @FXML private TableColumn<Order, String> productsCol;
    @FXML private ListView<String> orderItemsList;
    @FXML private Label orderTotalLabel;

    @FXML
    public void initialize() {
        // PropertyValueFactory finds the getter by reflection, for example getOrderNumber for
        // "orderNumber". A property with no matching getter leaves its cells empty.
        orderNumberCol.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));
        customerCol.setCellValueFactory(new PropertyValueFactory<>("customer"));
        phoneCol.setCellValueFactory(new PropertyValueFactory<>("phone"));
        addressCol.setCellValueFactory(new PropertyValueFactory<>("address"));
        amountCol.setCellValueFactory(new PropertyValueFactory<>("amount"));
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        dateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        productsCol.setCellValueFactory(new PropertyValueFactory<>("products"));
        // Amounts are rounded to whole units and grouped by the default locale: 12500.6 is shown
        // as "12,501 FCFA" in an English locale.
        amountCol.setCellFactory(column -> new TableCell<Order, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : String.format("%,.0f FCFA", item));
            }
        });
        // showDetail runs on every change of selection, and receives null when no row is selected.
        ordersTable.getSelectionModel().selectedItemProperty().addListener((obs, oldOrder, order) -> showDetail(order));
        loadOrders();
    }

    @FXML
    private void loadOrders() {
        new Thread(() -> {
            try {
                List<Order> orders = OrderService.getRealtimeOrders();
                // setAll replaces the table's whole content with the newly loaded orders.
                Platform.runLater(() -> ordersTable.getItems().setAll(orders));
            } catch (IOException e) {
                Platform.runLater(() -> NotificationUtil.showError("Commandes", "Impossible de charger les commandes: " + e.getMessage()));
            }
        }).start();
    }

    private void showDetail(Order order) {
        // The previous detail is cleared at once, so old lines are not shown while the new ones
        // load.
        orderItemsList.getItems().clear();
        orderTotalLabel.setText("");
        if (order == null) {
            return;
        }
        // The detail request uses the order id, and the table row supplies the number shown in the
        // total.
        new Thread(() -> {
            try {
                OrderService.OrderDetailSummary detail = OrderService.getOrderDetail(order.getOrderId());
                // Each line reads like "Vis  3 x 150 FCFA = 450 FCFA", using the quantity, unit
                // price and line total from the server.
                List<String> lines = detail.getItems().stream()
                        .map(item -> String.format("%s  %d x %,.0f FCFA = %,.0f FCFA", item.getProductName(),
                                item.getQuantity(), item.getUnitPrice(), item.getTotalPrice()))
                        .collect(Collectors.toList());
                Platform.runLater(() -> {
                    orderItemsList.getItems().setAll(lines);
                    orderTotalLabel.setText(String.format("Total de la commande %s : %,.0f FCFA",
                            order.getOrderNumber(), detail.getTotalAmount()));
                });
            } catch (IOException e) {
                Platform.runLater(() -> NotificationUtil.showError("Commandes", "Impossible de charger le détail: " + e.getMessage()));
            }
        }).start();
    }

    @FXML
    private void acceptOrder() {
        decide(true);
    }

    @FXML
    private void refuseOrder() {
        decide(false);
    }

    private void decide(boolean accept) {
        // The selection is read on the FX thread before the worker starts, so the worker acts on
        // this order even if the selection changes meanwhile.
        Order order = ordersTable.getSelectionModel().getSelectedItem();
        if (order == null) {
            NotificationUtil.showWarning("Commandes", "Sélectionnez une commande.");
            return;
        }
        new Thread(() -> {
            try {
                if (accept) {
                    OrderService.acceptOrder(order.getOrderId());
                } else {
                    OrderService.refuseOrder(order.getOrderId());
                }
                Platform.runLater(() -> NotificationUtil.showSuccess("Commandes",
                        "Commande " + order.getOrderNumber() + (accept ? " acceptée." : " refusée.")));
            } catch (IOException e) {
                Platform.runLater(() -> NotificationUtil.showError("Commandes", e.getMessage()));
            }
            // The list reloads after the decision whether it succeeded or failed, so the table
            // shows the server's current state. loadOrders starts yet another thread.
            loadOrders();
        }).start();
    }
}
