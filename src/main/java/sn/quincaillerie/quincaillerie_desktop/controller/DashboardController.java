/*
 * Runs the main back-office window: menu buttons swap FXML pages into contentArea, and the
 * dashboard page shows daily sales figures, a seven-bar revenue chart and a summary list for one
 * chosen date. initialize fills the chart and list with placeholders and snapshots the dashboard
 * nodes so showDashboard can restore them after another page has replaced them. It then starts the
 * first load. Each load fetches figures on a background thread and applies them on the JavaFX
 * thread, where loadCount decides whether the reply is still current. The pay-commission button
 * reads its amounts back from the formatted labels, and logout returns the window to the login
 * scene.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.model.DashboardKpiDto;
import sn.quincaillerie.quincaillerie_desktop.service.AuthService;
import sn.quincaillerie.quincaillerie_desktop.service.SaleService;
import sn.quincaillerie.quincaillerie_desktop.utils.DialogUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class DashboardController {

    @FXML
    private BorderPane mainBorderPane;
    @FXML
    private Label dateLabel;
    @FXML
    private Label todaySalesLabel;
    @FXML
    private Label pendingOrdersLabel;
    @FXML
    private Label outOfStockLabel;
    @FXML
    private Label todayRevenueLabel;
    @FXML
    private Label todayPlatformCommissionLabel;
    @FXML
    private Label todayServiceFeesLabel;

    @FXML
    private Button dashboardBtn;
    @FXML
    private Button salesBtn;
    @FXML
    private Button productsBtn;
    @FXML
    private Button ordersBtn;
    @FXML
    private Button stockBtn;
    @FXML
    private Button deliveriesBtn;
    @FXML
    private Button messagesBtn;
    @FXML
    private Button settingsBtn;

    @FXML
    private Button realtimeDeliveryBtn;

    @FXML
    private VBox contentArea;
    /**
     * Holds the dashboard's own nodes, copied from contentArea in initialize; loadView overwrites
     * contentArea's children, and showDashboard puts this list back, bringing the same chart, list
     * and picker with their current state.
     */
    private List<Node> initialDashboardContent;
    /** Counts the dashboard loads started, so that only the latest one fills the cards. */
    private int loadCount = 0;

    @FXML
    private Button payCommissionBtn;

    @FXML
    private javafx.scene.control.DatePicker dateFilterPicker;

    @FXML
    private BarChart<String, Number> salesChart;

    @FXML
    private javafx.scene.control.ListView<String> recentActivitiesList;

    /**
     * The snapshot is copied into a new ArrayList because contentArea.getChildren() is the live
     * list that loadView overwrites. It must be taken here, before any menu button can replace the
     * dashboard. The first load uses today's date, matching the value just set in the picker.
     */
    @FXML
    public void initialize() {
        // Initialize date picker with today's date
        dateFilterPicker.setValue(LocalDate.now());

        // Activate dashboard button by default
        activateButton(dashboardBtn);

        // Initialize chart and recent activities
        initializeDashboardChart();
        initializeRecentActivities();

        // Store initial content for dashboard
        initialDashboardContent = new ArrayList<>(contentArea.getChildren());

        // Load dashboard data with current date
        loadDashboardData(LocalDate.now());
    }

    /**
     * Seeds seven zero bars labelled Monday to Sunday in French, so the axes have categories
     * before any data arrives. Animation is turned off so each series swapped in by
     * updateSalesChart is drawn at once.
     */
    private void initializeDashboardChart() {
        if (salesChart == null) return;
        salesChart.setTitle("Ventes des 7 derniers jours");
        salesChart.setLegendVisible(false);
        salesChart.setAnimated(false);
        CategoryAxis xAxis = (CategoryAxis) salesChart.getXAxis();
        NumberAxis yAxis = (NumberAxis) salesChart.getYAxis();
        xAxis.setLabel("Jour");
        yAxis.setLabel("Montant (FCFA)");
        javafx.scene.chart.XYChart.Series<String, Number> salesSeries = new javafx.scene.chart.XYChart.Series<>();
        salesSeries.setName("Ventes");
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Lun", 0));
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Mar", 0));
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Mer", 0));
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Jeu", 0));
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Ven", 0));
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Sam", 0));
        salesSeries.getData().add(new javafx.scene.chart.XYChart.Data<>("Dim", 0));
        salesChart.getData().setAll(salesSeries);
    }

    /**
     * Placeholder lines that stay until the first load, successful or not, replaces them through
     * updateRecentActivities.
     */
    private void initializeRecentActivities() {
        if (recentActivitiesList == null) return;
        recentActivitiesList.getItems().setAll("Aucune activité récente", "Connexion au tableau de bord", "Aucune commande en attente");
    }

    /**
     * Needs a shop id in the session; without one it only shows an error and leaves the cards,
     * chart and date label as they were.
     */
    private void loadDashboardData(LocalDate date) {
        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            Platform.runLater(() -> NotificationUtil.showError("Erreur", "ID du magasin non disponible."));
            return;
        }

        // Update date label
        dateLabel.setText(date.format(DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy")));

        // A new thread starts on every call, so quick repeated date filters can finish out of
        // order: a reply that comes back after a later load has started is dropped.
        int load = ++loadCount;
        // Everything up to Platform.runLater runs off the JavaFX thread, so this part only calls
        // the service and never touches controls.
        new Thread(() -> {
            try {
                // The selected date's figures serve both the cards and that date's chart bar, so
                // seven service calls are made in all. An IOException from any of them sends the
                // whole load to the error path.
                DashboardKpiDto kpis = SaleService.getDashboardKpis(date);
                // The seven days ending on the date, each on the bar of its weekday (Lun = 0).
                double[] weekRevenue = new double[7];
                // Bars are indexed by weekday, not by age. For a Wednesday date, daysBack 0 fills
                // index 2 (Mer), daysBack 1 fills index 1 (Mar), and daysBack 6 reaches the
                // previous Thursday at index 3, so Jeu to Dim show the week before.
                for (int daysBack = 0; daysBack < 7; daysBack++) {
                    LocalDate day = date.minusDays(daysBack);
                    weekRevenue[day.getDayOfWeek().getValue() - 1] = daysBack == 0 ? kpis.getTodayRevenue()
                            : SaleService.getDashboardKpis(day).getTodayRevenue();
                }
                Platform.runLater(() -> {
                    // Both this check and the increment run on the JavaFX thread, since
                    // loadDashboardData is only called from initialize and FXML handlers. An older
                    // reply that arrives after a newer load has started returns here without
                    // touching cards, chart or list.
                    if (load != loadCount) {
                        return;
                    }
                    // Each card is null-checked, so an FXML layout lacking one of these labels
                    // still gets the others filled.
                    if (todaySalesLabel != null) {
                        todaySalesLabel.setText(String.valueOf(kpis.getTodaySalesCount()));
                    }
                    if (pendingOrdersLabel != null) {
                        pendingOrdersLabel.setText(String.valueOf(kpis.getPendingOrdersCount()));
                    }
                    if (outOfStockLabel != null) {
                        outOfStockLabel.setText(String.valueOf(kpis.getOutOfStockProductsCount()));
                    }
                    if (todayRevenueLabel != null) {
                        // %,.0f rounds to whole FCFA and inserts the locale's grouping separator;
                        // for example, 1234567.6 becomes "1,234,568 FCFA" in an English locale,
                        // and parseAmountLabel later strips those separators.
                        todayRevenueLabel.setText(String.format("%,.0f FCFA", kpis.getTodayRevenue()));
                    }
                    if (todayPlatformCommissionLabel != null) {
                        todayPlatformCommissionLabel.setText(String.format("%,.0f FCFA", kpis.getTodayPlatformCommission()));
                    }
                    if (todayServiceFeesLabel != null) {
                        todayServiceFeesLabel.setText(String.format("%,.0f FCFA", kpis.getTodayServiceFees()));
                    }

                    // Update chart and activities
                    updateSalesChart(weekRevenue);
                    updateRecentActivities(kpis);
                });
            } catch (IOException e) {
                // On failure the chart drops to seven zero bars and the list shows a default
                // DashboardKpiDto, while the six cards keep their previous text.
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", "Impossible de charger les données du tableau de bord: " + e.getMessage());
                    // Set default values on error
                    updateSalesChart(new double[7]);
                    updateRecentActivities(new DashboardKpiDto());
                });
            }
        }).start();
    }

    /**
     * Rebuilds the seven bars from each weekday's revenue, values[0] for Monday to values[6] for
     * Sunday.
     */
    private void updateSalesChart(double[] values) {
        // A fresh series replaces the old one through setAll instead of the existing bars being
        // edited. values must hold at least seven entries, or the reads below throw.
        if (salesChart == null) return;

        javafx.scene.chart.XYChart.Series<String, Number> salesSeries = new javafx.scene.chart.XYChart.Series<>();
        salesSeries.setName("Ventes");

        salesSeries.getData().setAll(
                new javafx.scene.chart.XYChart.Data<>("Lun", values[0]),
                new javafx.scene.chart.XYChart.Data<>("Mar", values[1]),
                new javafx.scene.chart.XYChart.Data<>("Mer", values[2]),
                new javafx.scene.chart.XYChart.Data<>("Jeu", values[3]),
                new javafx.scene.chart.XYChart.Data<>("Ven", values[4]),
                new javafx.scene.chart.XYChart.Data<>("Sam", values[5]),
                new javafx.scene.chart.XYChart.Data<>("Dim", values[6])
        );

        salesChart.getData().setAll(salesSeries);
    }

    private void updateRecentActivities(DashboardKpiDto kpis) {
        if (recentActivitiesList == null) return;

        // The six lines are rebuilt from scratch on every call, replacing whatever the list held,
        // including the placeholders.
        java.util.List<String> activities = new java.util.ArrayList<>();

        activities.add("Commande reçue aujourd'hui : " + kpis.getTodaySalesCount() + " ventes");
        activities.add("Commandes en attente : " + kpis.getPendingOrdersCount());
        activities.add("Ruptures de stock : " + kpis.getOutOfStockProductsCount() + " produits");
        activities.add("Revenu du jour : " + String.format("%,.0f FCFA", kpis.getTodayRevenue()));
        activities.add("Commission du jour : " + String.format("%,.0f FCFA", kpis.getTodayPlatformCommission()));
        activities.add("Frais de service : " + String.format("%,.0f FCFA", kpis.getTodayServiceFees()));

        recentActivitiesList.getItems().setAll(activities);
    }

    /**
     * Bound to the filter control in FXML; a cleared picker returns null, which is reported
     * instead of starting a load.
     */
    @FXML
    private void filterDashboardByDate() {
        LocalDate selectedDate = dateFilterPicker.getValue();
        if (selectedDate != null) {
            loadDashboardData(selectedDate);
        } else {
            NotificationUtil.showWarning("Date invalide", "Veuillez sélectionner une date valide.");
        }
    }

    /**
     * Each call removes one "active" style class from all nine menu buttons and then adds one to
     * the chosen button, so at most one button carries it at a time. Null entries are skipped for
     * buttons that the loaded FXML does not define.
     */
    private void activateButton(Button activeButton) {
        Button[] buttons = {dashboardBtn, salesBtn, productsBtn, ordersBtn, stockBtn, deliveriesBtn, messagesBtn, settingsBtn, realtimeDeliveryBtn};
        for (Button btn : buttons) {
            if (btn != null) {
                btn.getStyleClass().remove("active");
            }
        }
        if (activeButton != null) {
            activeButton.getStyleClass().add("active");
        }
    }

    /**
     * Each call loads the FXML again, so every visit gets a new view and controller. On failure,
     * contentArea keeps the previous page because setAll is never reached.
     */
    private void loadView(String fxmlPath) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent view = loader.load();
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            e.printStackTrace();
            Platform.runLater(() -> NotificationUtil.showError("Erreur de chargement", "Impossible de charger la page: " + fxmlPath + "\n" + e.getMessage()));
        }
    }

    /**
     * Restores the saved dashboard nodes, then finds the date picker again by its id in the
     * restored content and resets it to today. If the lookup finds nothing, the field becomes null
     * and the date is not reset.
     */
    @FXML
    public void showDashboard() {
        // Restore initial dashboard content
        contentArea.getChildren().setAll(initialDashboardContent);
        // Re-initialize date filter picker
        dateFilterPicker = (javafx.scene.control.DatePicker) contentArea.lookup("#dateFilterPicker");
        if (dateFilterPicker != null) {
            dateFilterPicker.setValue(LocalDate.now());
        }
        loadDashboardData(LocalDate.now());
        activateButton(dashboardBtn);
    }

    @FXML
    public void showSales() {
        activateButton(salesBtn);
        loadView("/fxml/sales.fxml");
    }

    @FXML
    public void showProducts() {
        activateButton(productsBtn);
        loadView("/fxml/products.fxml");
    }

    @FXML
    public void showOrders() {
        activateButton(ordersBtn);
        loadView("/fxml/orders.fxml");
    }

    @FXML
    public void showStock() {
        activateButton(stockBtn);
        loadView("/fxml/stock.fxml");
    }

    @FXML
    public void showDeliveries() {
        activateButton(deliveriesBtn);
        loadView("/fxml/deliveries.fxml");
    }

    @FXML
    public void showMessages() {
        activateButton(messagesBtn);
        loadView("/fxml/messages.fxml");
    }

    @FXML
    public void showSettings() {
        activateButton(settingsBtn);
        loadView("/fxml/settings.fxml");
    }

    @FXML
    public void showRealtimeDeliveries() {
        activateButton(realtimeDeliveryBtn);
        loadView("/sn/quincaillerie/quincaillerie_desktop/realtime-delivery-view.fxml");
    }

    /**
     * Sums the commission and service fees currently shown on the cards and hands the total to the
     * payment dialog's controller through the callback. For example, "12,500 FCFA" and "2,000
     * FCFA" give 14500.
     */
    @FXML
    private void handlePayCommission() {
        try {
            double commission = parseAmountLabel(todayPlatformCommissionLabel.getText());
            double fees = parseAmountLabel(todayServiceFeesLabel.getText());
            // Pay the full amount of commission + fees
            DialogUtil.openModalWithController(
                    "/fxml/payment_dialog.fxml",
                    "Paiement des commissions et frais",
                    520,
                    460,
                    "/css/style.css",
                    (PaymentDialogController ctrl) -> ctrl.setTotalAmountDue(commission + fees)
            );
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> NotificationUtil.showError("Erreur", "Impossible d'ouvrir le dialogue de paiement: " + e.getMessage()));
        }
    }

    /**
     * Keeps only the digits and parses them, so "12 500 FCFA" gives 12500 whatever grouping
     * separator the locale used. Text without digits leaves an empty string, whose parse throws
     * and yields 0.0.
     */
    private double parseAmountLabel(String text) {
        if (text == null || text.isEmpty()) return 0.0;
        try {
            return Double.parseDouble(text.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * AuthService.logout runs off the JavaFX thread. Whether it succeeds or throws, the login view
     * is loaded afterwards, so the user always leaves the dashboard.
     */
    @FXML
    public void logout() {
        new Thread(() -> {
            try {
                AuthService.logout();
                Platform.runLater(() -> {
                    NotificationUtil.showSuccess("Succès", "Déconnexion réussie!");
                    loadLoginView();
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur", "Erreur lors de la déconnexion: " + e.getMessage());
                    loadLoginView();
                });
            }
        }).start();
    }

    /**
     * Replaces the scene of the window holding mainBorderPane with a new login scene that carries
     * the shared stylesheet. The same Stage is reused, so no new window opens.
     */
    private void loadLoginView() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) mainBorderPane.getScene().getWindow();
            if (stage == null) {
                NotificationUtil.showError("Erreur", "La fenêtre principale n'est pas disponible.");
                return;
            }
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
            stage.setScene(scene);
            stage.setTitle("Qstore - Connexion");
        } catch (IOException e) {
            e.printStackTrace();
            NotificationUtil.showError("Erreur de chargement", "Impossible de charger la page de connexion: " + e.getMessage());
        }
    }
}
