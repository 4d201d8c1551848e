/*
 * Fills the deliveries page. initialize binds the table columns to delivery properties, then
 * fetches the first page of deliveries and three KPI counts on two separate background threads,
 * each applying its result on the JavaFX thread. The two loads are independent, so the table and
 * the cards may fill in either order, and a failure in one does not stop the other.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import sn.quincaillerie.quincaillerie_desktop.model.Delivery;
import sn.quincaillerie.quincaillerie_desktop.service.DeliveryService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class DeliveriesController {

    // KPI Cards
    @FXML private Label activeDeliveriesLabel;
    @FXML private Label completedTodayLabel;
    @FXML private Label incidentsLabel;

    // Table and Columns
    @FXML private TableView<Delivery> deliveriesTable;
    @FXML private TableColumn<Delivery, String> refCol;
    @FXML private TableColumn<Delivery, String> customerCol;
    @FXML private TableColumn<Delivery, String> addressCol;
    @FXML private TableColumn<Delivery, String> driverCol;
    @FXML private TableColumn<Delivery, String> statusCol;
    @FXML private TableColumn<Delivery, String> scheduledTimeCol;
    @FXML private TableColumn<Delivery, Void> actionsCol;

    // Data
    private ObservableList<Delivery> deliveries = FXCollections.observableArrayList();
    /**
     * Neither value is changed in this class, so only page 0, with up to ten deliveries, is
     * requested.
     */
    private int currentPage = 0;
    private final int pageSize = 10;

    @FXML
    public void initialize() {
        setupTableColumns();
        loadDeliveries(); // Load deliveries from the backend
        loadKpis();
    }

    /**
     * PropertyValueFactory finds values by name. For example, "customerName" reads
     * customerNameProperty() or getCustomerName() on Delivery. actionsCol gets no value factory
     * here.
     */
    private void setupTableColumns() {
        refCol.setCellValueFactory(new PropertyValueFactory<>("reference"));
        customerCol.setCellValueFactory(new PropertyValueFactory<>("customerName"));
        addressCol.setCellValueFactory(new PropertyValueFactory<>("customerAddress"));
        driverCol.setCellValueFactory(new PropertyValueFactory<>("driverName"));
        statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        scheduledTimeCol.setCellValueFactory(new PropertyValueFactory<>("scheduledTime"));
    }

    /**
     * The shop id is only checked here, not passed on; the service call receives just the page
     * number and size.
     */
    private void loadDeliveries() {
        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            NotificationUtil.showError("Erreur", "ID du magasin non disponible. Impossible de charger les livraisons.");
            return;
        }
        new Thread(() -> {
            try {
                // currentPage and pageSize are read on the worker thread; the fetched list is
                // handed to the JavaFX thread before the table is touched.
                List<Delivery> fetchedDeliveries = DeliveryService.getAllDeliveriesForShop(currentPage, pageSize);
                Platform.runLater(() -> {
                    deliveries.setAll(fetchedDeliveries);
                    deliveriesTable.setItems(deliveries);
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", "Impossible de charger les livraisons: " + e.getMessage());
                    e.printStackTrace(); // Log the full stack trace for debugging
                });
            }
        }).start();
    }

    /**
     * The three counts are fetched one after another. If any call throws an IOException, no label
     * is updated and a single error is shown.
     */
    private void loadKpis() {
        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            Platform.runLater(() -> NotificationUtil.showError("Erreur", "ID du magasin non disponible. Impossible de charger les KPIs."));
            return;
        }

        new Thread(() -> {
            try {
                // Fetch KPIs from the backend service
                int activeCount = DeliveryService.getActiveDeliveriesCount();
                int completedCount = DeliveryService.getCompletedDeliveriesTodayCount();
                int incidentCount = DeliveryService.getIncidentDeliveriesCount();

                Platform.runLater(() -> {
                    activeDeliveriesLabel.setText(String.valueOf(activeCount));
                    completedTodayLabel.setText(String.valueOf(completedCount));
                    incidentsLabel.setText(String.valueOf(incidentCount));
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", "Impossible de charger les KPIs des livraisons: " + e.getMessage());
                    e.printStackTrace();
                });
            }
        }).start();
    }
}
