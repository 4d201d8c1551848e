/*
 * Runs the JavaFX stock screen: a product table paged ten rows at a time, search and status
 * filters, low-stock and out-of-stock counts, the shop's stock value, sales totals taken before
 * and after a stock adjustment, and a month calendar of recent movements. initialize wires the
 * columns and row buttons and then starts the first load. Each load reads products on a background
 * thread and hands them to the FX thread, which fills stockItems and then recomputes warnings and
 * totals. currentPage, currentSearchQuery, currentStatusFilter and loadCount are shared by every
 * load, so searchStock and the paging handlers set them before calling loadStock.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.model.Sale;
import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.service.SaleService;
import sn.quincaillerie.quincaillerie_desktop.utils.DialogUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class StockController {

    @FXML private Label stockValueLabel;
    @FXML private Label lowStockWarning;
    @FXML private Label outOfStockWarning;

    @FXML private TextField searchField;
    @FXML private ComboBox<String> statusFilter;

    @FXML private TableView<Product> stockTable;
    @FXML private TableColumn<Product, String> productCol;
    @FXML private TableColumn<Product, String> categoryCol;
    @FXML private TableColumn<Product, Integer> stockCol;
    @FXML private TableColumn<Product, Integer> minAlertCol;
    @FXML private TableColumn<Product, String> statusCol;
    @FXML private TableColumn<Product, String> lastMovementCol;
    @FXML private TableColumn<Product, Void> actionsCol;
    @FXML private TableColumn<Product, Integer> soldCol;
    @FXML private Label totalSoldBeforeLabel;
    @FXML private Label totalSoldAfterLabel;

    /**
     * Sum of all sale amounts, taken on the FX thread when a row's adjust button is clicked and
     * overwritten by updateTotals whenever a load lands.
     */
    private BigDecimal totalSoldBefore = BigDecimal.ZERO;
    /**
     * Sum of sale amounts after an adjustment. It is also the value calculateTotalSalesValue falls
     * back to when reading sales fails.
     */
    private BigDecimal totalSoldAfter = BigDecimal.ZERO;

    /**
     * Rows of the current page only, at most pageSize items. The warning counts, sold counts and
     * calendar all read from this list.
     */
    private ObservableList<Product> stockItems = FXCollections.observableArrayList();
    /**
     * Zero-based page index used by both branches of loadStock.
     */
    private int currentPage = 0;
    private final int pageSize = 10;
    /** Set by searchStock; "Tous les statuts" (or no choice) lists every status. */
    private String currentSearchQuery = "";
    private String currentStatusFilter = "Tous les statuts";
    /** Counts the loads started, so that only the latest one fills the table. */
    private int loadCount = 0;

    @FXML
    public void initialize() {
        // Columns and cell factories are set before any data arrives, so the first load renders
        // with colours and buttons.
        setupTableColumns();
        setupTableActions();
        statusFilter.getItems().addAll("Tous les statuts", "En stock", "Stock faible", "Rupture de stock");
        // loadStock returns at once. stockItems is still empty on the next line, so the warnings
        // read 0 until the load's runLater calls updateWarnings again.
        loadStock();
        updateWarnings();
        loadStockValue();
    }

    private void setupTableColumns() {
        // Each column is guarded against null, so an FXML file that omits a column still loads.
        if (productCol != null) productCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        if (categoryCol != null) categoryCol.setCellValueFactory(new PropertyValueFactory<>("categoryName"));
        if (stockCol != null) stockCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        if (minAlertCol != null) minAlertCol.setCellValueFactory(new PropertyValueFactory<>("minStockAlert"));
        if (statusCol != null) statusCol.setCellValueFactory(new PropertyValueFactory<>("status"));
        if (lastMovementCol != null) lastMovementCol.setCellValueFactory(new PropertyValueFactory<>("lastMovement"));
        if (soldCol != null) soldCol.setCellValueFactory(new PropertyValueFactory<>("soldCount"));
    
        if (stockCol != null) {
            stockCol.setCellFactory(col -> new TableCell<Product, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        // Cells are reused while scrolling, so an empty cell clears the colour a
                        // previous product left on it.
                        setStyle("");
                    } else {
                        setText(String.valueOf(item));
                        
                        // Get the product from the current row
                        Product currentProduct = getTableView().getItems().get(getIndex());
                        // Example: quantity 5 with alert 5 is amber, quantity 6 is green, and
                        // quantity 0 is red whatever the alert level.
                        if (currentProduct != null) {
                            // Red means zero or below, as updateWarnings counts out of stock, amber
                            // means at or below the product's alert level, and green means above it.
                            if (item <= 0) {
                                setStyle("-fx-text-fill: #ef4444; -fx-font-weight: bold;");
                            } else if (item <= currentProduct.getMinStockAlert()) {
                                setStyle("-fx-text-fill: #f59e0b; -fx-font-weight: bold;");
                            } else {
                                setStyle("-fx-text-fill: #10b981;");
                            }
                        }
                    }
                }
            });
        }
    }

    private void setupTableActions() {
        if (actionsCol == null) return;
        
        // Each cell creates its two buttons once and keeps them. The product is looked up by
        // getIndex at click time, so a reused cell acts on the row it shows now.
        actionsCol.setCellFactory(col -> new TableCell<Product, Void>() {
            private final Button adjustBtn = new Button("📊");
            private final Button historyBtn = new Button("📋");

            {
                adjustBtn.setStyle("-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-size: 14px; -fx-background-radius: 8;");
                historyBtn.setStyle("-fx-background-color: #64748b; -fx-text-fill: white; -fx-font-size: 14px; -fx-background-radius: 8;");

                adjustBtn.setOnAction(e -> {
                    Product product = getTableView().getItems().get(getIndex());
                    // This reads every sale synchronously on the FX thread before the dialog
                    // opens, giving the before figure for the adjustment.
                    totalSoldBefore = calculateTotalSalesValue();
                    if (totalSoldBeforeLabel != null) {
                        totalSoldBeforeLabel.setText(formatCurrencyValue(totalSoldBefore));
                    }
                    showAdjustStockDialog(product);
                });

                historyBtn.setOnAction(e -> {
                    Product product = getTableView().getItems().get(getIndex());
                    showStockHistory(product);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // A new HBox is built on every non-empty update, with the same two buttons
                    // moved into it.
                    HBox container = new HBox(10, adjustBtn, historyBtn);
                    container.setAlignment(Pos.CENTER);
                    setGraphic(container);
                }
            }
        });
    }

    /**
     * The service call runs on a background thread. Table updates and warnings are posted back to
     * the FX thread through runLater. Each call starts a new thread, so quick page changes can
     * finish out of order: a reply that comes back after a later load has started is dropped.
     */
    private void loadStock() {
        // The token is captured before the thread starts and compared on the FX thread, where
        // loadCount is only read.
        int load = ++loadCount;
        new Thread(() -> {
            try {
                // A status filter reads the first 1000 matching products (page 0) and pages what
                // is left, since the search call does not filter by status.
                List<Product> inventory = currentStatusFilter == null || currentStatusFilter.equals("Tous les statuts")
                        ? ProductService.searchProducts(SessionManager.getShopId(), currentSearchQuery, null, currentPage, pageSize)
                        : ProductService.searchProducts(SessionManager.getShopId(), currentSearchQuery, null, 0, 1000).stream()
                                .filter(product -> currentStatusFilter.equals(product.getStatus()))
                                .skip((long) currentPage * pageSize).limit(pageSize).toList();
                // Table fields are touched only inside runLater, never from the worker thread.
                Platform.runLater(() -> {
                    if (load != loadCount) {
                        return;
                    }
                    // setAll replaces the page contents in place, so the list instance stays the
                    // same.
                    stockItems.setAll(inventory);
                    stockTable.setItems(stockItems);
                    // Warnings and totals run after setAll so they count and update the new page's
                    // products. updateTotals writes sold counts onto these objects.
                    updateWarnings();
                    updateTotals();
                });
            } catch (IOException e) {
                // Error replies do not check the load token, and the table keeps its previous
                // rows.
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", 
                        "Impossible de charger l'inventaire: " + e.getMessage());
                    System.err.println("Erreur lors du chargement de l'inventaire: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Runs independently of loadStock, with no load token, so the label shows whichever reply
     * arrives.
     */
    private void loadStockValue() {
        new Thread(() -> {
            try {
                BigDecimal stockValue = SaleService.getTotalStockValue();
                Platform.runLater(() -> {
                    // %,.0f rounds to whole units and groups thousands by the default locale, so
                    // 2500000 shows as 2,500,000 FCFA under comma grouping.
                    stockValueLabel.setText(String.format("%,.0f FCFA", stockValue));
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur de chargement", 
                        "Impossible de charger la valeur du stock: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Rebuilds the sold count of each product on the page and the overall sales total from every
     * sale of the shop.
     */
    private void updateTotals() {
        Map<String, Integer> salesByProduct = new HashMap<>();
        BigDecimal totalSalesValue = BigDecimal.ZERO;

        try {
            // Every sale is counted, read in pages of 1000. This runs on the FX thread from
            // loadStock's runLater, so the service calls block the UI while they run.
            List<Sale> allSales = readAllSales();
            for (Sale sale : allSales) {
                if (sale == null) {
                    continue;
                }

                // Every non-null sale adds its amount, even one with no items.
                totalSalesValue = totalSalesValue.add(BigDecimal.valueOf(sale.getAmount()));

                if (sale.getItems() == null) {
                    continue;
                }

                sale.getItems().forEach(item -> {
                    if (item == null || item.getProductName() == null || item.getProductName().isBlank()) {
                        return;
                    }

                    // Quantities are summed by product name. Two sales of the same name with 3 and
                    // 2 units give 5.
                    salesByProduct.merge(item.getProductName(), item.getQuantity(), Integer::sum);
                });
            }
        } catch (IOException e) {
            System.err.println("Impossible de recalculer les ventes depuis les factures: " + e.getMessage());
            // The totals shown stay as they were rather than drop to zero.
            NotificationUtil.showError("Erreur de chargement", "Impossible de recalculer les ventes: " + e.getMessage());
            return;
        }

        // With no itemised sales the loop is skipped, and every product keeps the soldCount the
        // service returned.
        if (!salesByProduct.isEmpty()) {
            for (Product product : stockItems) {
                // Matching is by name, so products on the page that share a name all receive the
                // same count, and unsold names keep their current value.
                Integer recalculatedSoldCount = salesByProduct.get(product.getName());
                if (recalculatedSoldCount != null) {
                    product.setSoldCount(recalculatedSoldCount);
                }
            }
        }

        // Both figures take the same total, so after any reload the before and after labels read
        // alike.
        totalSoldBefore = totalSalesValue;
        totalSoldAfter = totalSalesValue;

        if (totalSoldBeforeLabel != null) {
            totalSoldBeforeLabel.setText(formatCurrencyValue(totalSoldBefore));
        }
        if (totalSoldAfterLabel != null) {
            totalSoldAfterLabel.setText(formatCurrencyValue(totalSoldAfter));
        }
    }

    /** Every sale of the shop, read in pages of 1000 until a page comes back short. */
    private List<Sale> readAllSales() throws IOException {
        List<Sale> allSales = new ArrayList<>();
        // Page 0 is always read. Later pages are read only while the list holds exactly page ×
        // 1000 sales. Example: 1000 then 400 gives 1400, which is not 2000, so reading stops. With
        // exactly 1000 sales, one more call returns nothing and reading stops.
        for (int page = 0; page == 0 || allSales.size() == page * 1000; page++) {
            allSales.addAll(SaleService.getAllSalesForShop(page, 1000));
        }
        return allSales;
    }

    /**
     * Same sum as updateTotals without the per-product counts. It is called on the FX thread from
     * the adjust button and after the untargeted dialog.
     */
    private BigDecimal calculateTotalSalesValue() {
        BigDecimal totalSalesValue = BigDecimal.ZERO;
        try {
            List<Sale> allSales = readAllSales();
            for (Sale sale : allSales) {
                if (sale != null) {
                    totalSalesValue = totalSalesValue.add(BigDecimal.valueOf(sale.getAmount()));
                }
            }
        } catch (IOException e) {
            System.err.println("Impossible de recalculer la valeur totale des ventes: " + e.getMessage());
            // The failure is reported, and the last total read is shown rather than zero.
            NotificationUtil.showError("Erreur de chargement", "Impossible de recalculer la valeur totale des ventes: " + e.getMessage());
            return totalSoldAfter;
        }
        return totalSalesValue;
    }

    private String formatCurrencyValue(BigDecimal amount) {
        // Converts to double before formatting. It rounds to whole units with locale grouping,
        // like the stock value label.
        return String.format("%,.0f FCFA", amount.doubleValue());
    }

    /**
     * Counts only the products on the current page, using the same thresholds as the stock cell
     * colours. The label always reads "produits", even for a count of 1.
     */
    private void updateWarnings() {
        int lowStock = 0;
        int outOfStock = 0;

        for (Product item : stockItems) {
            // Out of stock is checked first, so a product at 0 never counts as low, even when its
            // alert level is 0 or more.
            if (item.getQuantity() <= 0) {
                outOfStock++;
            } else if (item.getQuantity() <= item.getMinStockAlert()) {
                lowStock++;
            }
        }

        if (lowStockWarning != null) {
            lowStockWarning.setText(lowStock + " produits");
        }
        if (outOfStockWarning != null) {
            outOfStockWarning.setText(outOfStock + " produits");
        }
    }

    @FXML
    private void openStockCalendar() {
        Stage calendarStage = new Stage();
        calendarStage.setTitle("Calendrier des mises à jour du stock");
        // Modal to the whole application. showAndWait at the end blocks this handler until the
        // window closes.
        calendarStage.initModality(Modality.APPLICATION_MODAL);
        Window owner = stockTable != null && stockTable.getScene() != null ?
            stockTable.getScene().getWindow() : DialogUtil.getPrimaryWindow();
        if (owner != null) {
            calendarStage.initOwner(owner);
        }

        // Only the month containing today is drawn, with no navigation.
        YearMonth currentMonth = YearMonth.now();
        GridPane calendarGrid = new GridPane();
        calendarGrid.setHgap(8);
        calendarGrid.setVgap(8);
        calendarGrid.setPadding(new Insets(10));

        // Column 0 is Monday, matching DayOfWeek values 1 to 7 minus one.
        String[] weekDays = {"Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim"};
        for (int i = 0; i < weekDays.length; i++) {
            Label dayLabel = new Label(weekDays[i]);
            dayLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #475569; -fx-alignment: center;");
            calendarGrid.add(dayLabel, i, 0);
        }

        Set<java.time.LocalDate> updateDates = new HashSet<>();
        Map<java.time.LocalDate, Integer> updateCountByDate = new HashMap<>();
        // Dates come from the products on the current page only. Each product adds at most one
        // date, its last movement.
        for (Product product : stockItems) {
            if (product != null && product.getLastMovement() != null && !"-".equals(product.getLastMovement())) {
                java.time.LocalDate movementDate = extractMovementDate(product.getLastMovement());
                // Movements from other months or years are ignored, even when they fall on the
                // same day number.
                if (movementDate != null && movementDate.getYear() == currentMonth.getYear() && movementDate.getMonth() == currentMonth.getMonth()) {
                    updateDates.add(movementDate);
                    updateCountByDate.merge(movementDate, 1, Integer::sum);
                }
            }
        }

        java.time.LocalDate firstDay = currentMonth.atDay(1);
        // Monday gives column 0 and Sunday gives column 6.
        int firstColumn = firstDay.getDayOfWeek().getValue() - 1;

        for (int day = 1; day <= currentMonth.lengthOfMonth(); day++) {
            java.time.LocalDate date = currentMonth.atDay(day);
            VBox dayBox = new VBox(4);
            dayBox.setAlignment(Pos.CENTER);
            dayBox.setPrefSize(42, 42);
            // updateDates and updateCountByDate always hold the same keys, so the count lookup
            // below never falls back to 0 for a marked day.
            boolean hasUpdate = updateDates.contains(date);
            dayBox.setStyle("-fx-border-color: #e2e8f0; -fx-border-radius: 8; -fx-background-radius: 8; -fx-background-color: "
                + (hasUpdate ? "#dcfce7" : "#f8fafc") + ";");

            Label dayText = new Label(String.valueOf(day));
            dayText.setStyle("-fx-font-weight: bold; -fx-text-fill: " + (hasUpdate ? "#166534" : "#334155") + ";");
            dayBox.getChildren().add(dayText);

            if (hasUpdate) {
                Label dot = new Label("●");
                dot.setStyle("-fx-text-fill: #16a34a; -fx-font-size: 10px;");
                dayBox.getChildren().add(dot);
                int count = updateCountByDate.getOrDefault(date, 0);
                Tooltip tooltip = new Tooltip("Mises à jour : " + count + " produit(s)");
                Tooltip.install(dayBox, tooltip);
            }

            dayBox.setOnMouseClicked(event -> {
                if (updateDates.contains(date)) {
                    NotificationUtil.showInfo("Jour de mise à jour",
                        "Mises à jour enregistrées le " + date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ".");
                } else {
                    NotificationUtil.showInfo("Jour sans mise à jour",
                        "Aucune mise à jour du stock enregistrée pour le " + date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ".");
                }
            });

            // Row 0 holds the weekday names, hence the +1. Example: a month starting on Wednesday
            // has firstColumn 2. Day 1 goes to column 2, row 1, and day 6 gives (5 + 2) = 7, so
            // column 0, row 2.
            int columnIndex = (day - 1 + firstColumn) % 7;
            int rowIndex = ((day - 1 + firstColumn) / 7) + 1;
            calendarGrid.add(dayBox, columnIndex, rowIndex);
        }

        // Built from the Month enum constant name, so "JANUARY" becomes "January", in English
        // whatever the weekday labels use.
        Label monthLabel = new Label(currentMonth.getMonth().name().substring(0, 1).toUpperCase()
                + currentMonth.getMonth().name().substring(1).toLowerCase() + " " + currentMonth.getYear());
        monthLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #0f172a;");

        VBox root = new VBox(12, monthLabel, calendarGrid);
        root.setPadding(new Insets(14));
        root.setStyle("-fx-background-color: white;");

        Scene scene = new Scene(root, 420, 330);
        calendarStage.setScene(scene);
        calendarStage.setResizable(false);
        calendarStage.showAndWait();
    }

    /**
     * Returns null for blank or "-" values and for any text neither pattern parses. Callers skip
     * null dates.
     */
    private java.time.LocalDate extractMovementDate(String lastMovement) {
        if (lastMovement == null || lastMovement.trim().isEmpty() || "-".equals(lastMovement.trim())) {
            return null;
        }

        String normalized = lastMovement.trim();
        // A value containing a slash, such as the "dd/MM/yyyy HH:mm" stamp the adjust dialogs
        // write, is cut to its first ten characters, the date part.
        if (normalized.length() >= 10 && normalized.contains("/")) {
            normalized = normalized.substring(0, 10);
        }

        try {
            return java.time.LocalDate.parse(normalized, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (Exception ignored) {
            try {
                // Only text that is exactly a yyyy-MM-dd date parses here. Longer ISO text without
                // a slash is not trimmed and ends as null.
                return java.time.LocalDate.parse(normalized, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    @FXML
    private void searchStock() {
        // The search restarts at the first page with the text (name or barcode) and status shown.
        currentPage = 0;
        currentSearchQuery = searchField.getText() == null ? "" : searchField.getText().trim();
        // getValue is null when no status was picked, and loadStock treats null like "Tous les
        // statuts".
        currentStatusFilter = statusFilter.getValue();
        loadStock();
        // Shown straight away, before the background load has finished.
        NotificationUtil.showInfo("Recherche", "Filtrage de l'inventaire...");
    }

    @FXML
    private void showAdjustStockDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/adjust-stock-dialog.fxml"));
            Parent root = loader.load();
            
            AdjustStockDialogController controller = loader.getController();
            
            Stage stage = new Stage();
            stage.setTitle("Ajuster le Stock");
            stage.initModality(Modality.APPLICATION_MODAL);
            Window owner = stockTable != null && stockTable.getScene() != null ?
                stockTable.getScene().getWindow() : DialogUtil.getPrimaryWindow();
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.setScene(new Scene(root));
            
            // The dialog controller gets its stage before showAndWait, which blocks until that
            // stage closes.
            controller.setDialogStage(stage);
            
            stage.showAndWait();

            // Every product on the page without a last movement is stamped with the current time,
            // whether or not the dialog changed it. The reload below then replaces the list with
            // what the service returns.
            if (stockItems != null && !stockItems.isEmpty()) {
                for (Product item : stockItems) {
                    if (item == null) {
                        continue;
                    }

                    if (item.getLastMovement() == null) {
                            item.setLastMovement(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
                    }
                }
            }

            loadStock();
            loadStockValue();
            // Deferred to a later FX pulse so the after total is recomputed once this handler
            // returns. It is independent of the load started just above.
            Platform.runLater(() -> {
                totalSoldAfter = calculateTotalSalesValue();
                if (totalSoldAfterLabel != null) {
                    totalSoldAfterLabel.setText(formatCurrencyValue(totalSoldAfter));
                }
            });

        } catch (IOException e) {
            NotificationUtil.showError("Erreur", "Impossible d'ouvrir la fenêtre d'ajustement de stock: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void showAdjustStockDialog(Product product) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/adjust-stock-dialog.fxml"));
            Parent root = loader.load();
            
            AdjustStockDialogController controller = loader.getController();
            
            // Pre-populate the dialog with the selected product
            controller.setProduct(product);
            
            Stage stage = new Stage();
            stage.setTitle("Ajuster le Stock pour " + product.getName());
            stage.initModality(Modality.APPLICATION_MODAL);
            Window owner = stockTable != null && stockTable.getScene() != null ?
                stockTable.getScene().getWindow() : DialogUtil.getPrimaryWindow();
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.setScene(new Scene(root));
            
            controller.setDialogStage(stage);
            
            stage.showAndWait();

            if (product != null) {
                // The row's product is stamped as soon as the dialog closes, however it was
                // closed.
                product.setLastMovement(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
            }

            // The after label is not set here. The reload's updateTotals sets both labels to the
            // fresh total when it lands.
            loadStock();
            loadStockValue();

        } catch (IOException e) {
            NotificationUtil.showError("Erreur", "Impossible d'ouvrir la fenêtre d'ajustement de stock: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void showStockHistory(Product product) {
        // Shows only the product name in an info notification.
        NotificationUtil.showInfo("Historique", product.getName());
    }

    @FXML
    private void previousPage() {
        // Does nothing on the first page, so currentPage never goes below 0.
        if (currentPage > 0) {
            currentPage--;
            loadStock();
        }
    }

    @FXML
    private void nextPage() {
        // There is no upper check. A page past the last match loads whatever the service or the
        // status filter returns for it.
        currentPage++;
        loadStock();
    }
}
