/*
 * Runs a point-of-sale cart screen in JavaFX. A delayed product search fills an editable combo
 * box, and picking a result adds it to an observable cart list. The cart table shows that list
 * with quantity spinners and delete buttons, and each edit recomputes the total label. Validation
 * checks the cart, payment method and shop id, then builds an invoice request. On a background
 * thread it posts one stock exit per line, saves the invoice and writes the downloaded PDF to a
 * temporary file. Exits already posted are cancelled when a step fails before the invoice exists,
 * and results reach the UI through Platform.runLater.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import sn.quincaillerie.quincaillerie_desktop.model.InvoiceItemRequest;
import sn.quincaillerie.quincaillerie_desktop.model.InvoiceRequest;
import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.model.StockAdjustmentRequestDto;
import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.service.SaleService;
import sn.quincaillerie.quincaillerie_desktop.utils.ExternalFileOpener;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

/**
 * Controller whose state the FXML handlers share: cartItems is both the table's rows and the
 * source of every total, and the combo boxes and text fields are read when a sale is validated.
 */
public class CashierController {

@FXML
private ComboBox<Product> productSearchCombo;

@FXML
private TableView<CartItem> cartTable;

@FXML
private TableColumn<CartItem, String> productNameCol;

@FXML
private TableColumn<CartItem, Double> unitPriceCol;

@FXML
private TableColumn<CartItem, Integer> quantityCol;

@FXML
private TableColumn<CartItem, Double> totalPriceCol;

@FXML
private TableColumn<CartItem, Void> actionCol;

@FXML
private Label totalAmountLabel;

@FXML
private ComboBox<String> paymentMethodCombo;

@FXML
private TextField customerNameField;

@FXML
private TextField customerPhoneField;

/**
 * Backing list of the cart table, so adding or removing an element here adds or removes a row
 * without any further call.
 */
private ObservableList<CartItem> cartItems = FXCollections.observableArrayList();
// A daemon thread, so a search left pending never keeps the program running once its window closes.
private ScheduledExecutorService searchExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    return thread;
});
/**
 * Most recent scheduled search, kept so that the next keystroke can cancel it before its 300 ms
 * delay runs out.
 */
private ScheduledFuture<?> lastSearchTask;
private static final double ONLINE_COMMISSION_RATE = 0.02;
private static final double ONLINE_SERVICE_FEE_RATE = 0.02;
private static final double OFFLINE_COMMISSION_RATE = 0.0;
private static final double OFFLINE_SERVICE_FEE_RATE = 0.01;

@FXML
public void initialize() {
    if (paymentMethodCombo != null) {
        paymentMethodCombo.getItems().addAll("Espèces", "Wave", "Orange Money", "Carte Bancaire");
        paymentMethodCombo.setValue("Espèces");

        // Recompute the total when the payment method changes
        paymentMethodCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            updateTotalAmount();
        });
    }

    setupCartTable();
    setupProductSearchCombo();
    updateTotalAmount();
}

/**
 * PropertyValueFactory finds getters by name, so "productName" reads CartItem.getProductName();
 * renaming a getter without its string leaves the column empty rather than failing to compile.
 */
private void setupCartTable() {
    productNameCol.setCellValueFactory(new PropertyValueFactory<>("productName"));
    unitPriceCol.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
    totalPriceCol.setCellValueFactory(new PropertyValueFactory<>("totalPrice"));

    // Set custom cell factories for currency formatting
    unitPriceCol.setCellFactory(column -> new TableCell<CartItem, Double>() {
        @Override
        protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
            } else {
                // Rounds to whole units with the default locale's grouping, so 12500.0 shows as
                // "12,500 FCFA" in an English locale.
                setText(String.format("%,.0f FCFA", item));
            }
        }
    });

    // Same formatting as the unit price, applied to each line's cached total.
    totalPriceCol.setCellFactory(column -> new TableCell<CartItem, Double>() {
        @Override
        protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
            } else {
                setText(String.format("%,.0f FCFA", item));
            }
        }
    });

    quantityCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));
    // Each cell owns one spinner that is reused as the table recycles the cell across rows; the
    // value factory also caps typed values at 1000 whatever the stock.
    quantityCol.setCellFactory(tc -> new TableCell<CartItem, Integer>() {
        private final Spinner<Integer> spinner = new Spinner<>();
        private final SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000, 0);
        // Raised while updateItem pushes the row's value into the spinner, so the listener does
        // not treat that push as a user edit and call setQuantity and refresh in turn.
        private boolean updatingSpinnerFromCell = false;

        {
            spinner.setValueFactory(valueFactory);
            spinner.setPrefWidth(90);
            spinner.valueProperty().addListener((obs, oldValue, newValue) -> {
                if (updatingSpinnerFromCell) return;
                // A cell not bound to a row has index -1, and a recycled cell can point past the
                // end of the list, so both cases are skipped.
                int rowIndex = getIndex();
                if (rowIndex >= 0 && rowIndex < getTableView().getItems().size()) {
                    CartItem item = getTableView().getItems().get(getIndex());
                    if (item != null) {
                        // Enforce initial stock limit directly here
                        if (newValue >= 0 && newValue <= item.getInitialStock()) {
                            // Example with an initial stock of 5: typing 8 resets the spinner to
                            // 5, which fires this listener again with 5, and that second call
                            // stores the quantity.
                            item.setQuantity(newValue);
                            updateTotalAmount();
                            // Refresh the table to update display if needed
                            getTableView().refresh();
                        } else if (newValue > item.getInitialStock()) {
                            // If typed value exceeds stock, revert to max allowed
                            valueFactory.setValue(item.getInitialStock());
                        }
                    }
                }
            });
        }

        @Override
        protected void updateItem(Integer item, boolean empty) {
            // Empty rows drop the spinner so blank lines below the cart show no control.
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
            } else {
                updatingSpinnerFromCell = true;
                valueFactory.setValue(item);
                updatingSpinnerFromCell = false;
                setGraphic(spinner);
            }
        }
    });

    // Delete button column
    actionCol.setCellFactory(column -> new TableCell<CartItem, Void>() {
        // One button per cell. It removes whatever item the cell's row shows at click time, so
        // recycling the cell does not leave it tied to an old row.
        private final Button deleteButton = new Button("🗑️");
        {
            deleteButton.setStyle("-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-size: 14px; -fx-background-radius: 8; -fx-min-width: 40;");
            deleteButton.setOnAction(event -> {
                getTableView().getItems().remove(getTableRow().getItem());
                // Note: No direct stock restoration here because stock is only adjusted on sale validation.
                updateTotalAmount(); // Still update total if an item is removed
            });
        }

        @Override
        protected void updateItem(Void item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
            } else {
                setGraphic(deleteButton);
            }
        }
    });

    // Binding the list last means the columns are already configured when the first rows render.
    cartTable.setItems(cartItems);
}

/**
 * The converter shows product names. fromString returns null, so typed text never becomes a value;
 * only picking a search result does.
 */
private void setupProductSearchCombo() {
    productSearchCombo.setConverter(new StringConverter<>() {
        @Override
        public String toString(Product product) {
            return product == null ? "" : product.getName();
        }

        @Override
        public Product fromString(String string) {
            return null;
        }
    });

    // Empty text hides the popup and schedules no search.
    productSearchCombo.getEditor().textProperty().addListener((obs, oldText, newText) -> {
        if (newText == null || newText.isEmpty()) {
            productSearchCombo.hide();
            return;
        }

        // Cancelling the pending task debounces typing: keys pressed within 300 ms of each other
        // leave only the last text searched.
        if (lastSearchTask != null && !lastSearchTask.isDone()) {
            lastSearchTask.cancel(true);
        }

        lastSearchTask = searchExecutor.schedule(() -> {
            try {
                String shopId = SessionManager.getShopId();
                // Without a session shop id nothing is searched and the popup keeps its previous
                // items.
                if (shopId == null) return;
                List<Product> searchResults = ProductService.searchProducts(shopId, newText, null, 0, 20);
                // Combo box items may only be changed on the FX thread, so the results are handed
                // over here.
                Platform.runLater(() -> {
                    productSearchCombo.getItems().setAll(searchResults);
                    if (!searchResults.isEmpty()) {
                        productSearchCombo.show();
                    } else {
                        productSearchCombo.hide();
                    }
                });
            } catch (IOException e) {
                // Background search errors are ignored
            }
        }, 300, TimeUnit.MILLISECONDS);
    });

    // Fires when a result is picked from the popup, adding one unit and clearing the editor for
    // the next search.
    productSearchCombo.setOnAction(event -> {
        Product selectedProduct = productSearchCombo.getSelectionModel().getSelectedItem();
        if (selectedProduct != null) {
            addProductToCart(selectedProduct);
            productSearchCombo.getEditor().clear();
            productSearchCombo.hide();
            // Products are equal by id: without this, picking the same product again from a
            // new search would leave the selection unchanged and add nothing.
            productSearchCombo.getSelectionModel().clearSelection();
        }
    });
}

/**
 * Adds the combo's current value, or warns when nothing has been chosen.
 */
@FXML
public void handleAddItem() {
    Product selectedProduct = productSearchCombo.getValue();
    if (selectedProduct != null) {
        addProductToCart(selectedProduct);
    } else {
        NotificationUtil.showWarning("Ajout Article", "Veuillez d'abord sélectionner un produit.");
    }
}

/**
 * Finds an existing line by comparing product ids parsed as UUIDs; an id that is not UUID text
 * makes UUID.fromString throw. A match gains one unit up to the product's current quantity;
 * otherwise a new line starts at 1 with that quantity as its cap.
 */
private void addProductToCart(Product product) {
    // Check if product is already in cart
    for (CartItem item : cartItems) {
        if (item.getProductId().equals(UUID.fromString(product.getId()))) {
            // Check stock before incrementing quantity
            if (item.getQuantity() < product.getQuantity()) {
                item.setQuantity(item.getQuantity() + 1);
            } else {
                NotificationUtil.showWarning("Stock Insuffisant", "Le stock du produit \"" + product.getName() + "\" est atteint.");
            }
            // CartItem fields are plain, not JavaFX properties, so the table only shows the new
            // quantity after an explicit refresh.
            updateTotalAmount();
            cartTable.refresh(); // Refresh the table view to update the displayed data
            return;
        }
    }

    // Add new item to cart
    cartItems.add(new CartItem(UUID.fromString(product.getId()), product.getName(), 1, product.getPrice(), product.getQuantity()));
    updateTotalAmount();
}

/**
 * Sums each line's cached total; an empty cart gives 0, shown as "0 FCFA".
 */
private void updateTotalAmount() {
    double total = cartItems.stream().mapToDouble(CartItem::getTotalPrice).sum();
    totalAmountLabel.setText(String.format("%,.0f FCFA", total));
}

/**
 * Runs on the FX thread: checks the cart, payment method and shop id in that order, each stopping
 * with a notification, before any network call.
 */
@FXML
public void handleValidateSale() {
if (cartItems.isEmpty()) {
        NotificationUtil.showWarning("Validation Vente", "Le panier est vide.");
        return;
}
if (paymentMethodCombo.getValue() == null || paymentMethodCombo.getValue().isEmpty()) {
NotificationUtil.showWarning("Validation Vente", "Veuillez sélectionner un mode de paiement.");            return;
        }

        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            NotificationUtil.showError("Erreur", "ID du magasin non disponible.");
            return;
        }

        // The cart as validated; its stock is deducted off the FX thread, with the invoice.
        List<CartItem> soldItems = List.copyOf(cartItems);


        // Compute subtotal
        double subTotal = cartItems.stream().mapToDouble(CartItem::getTotalPrice).sum();
        // Already checked non-empty above. Example subtotal: 2 × 1500 + 1 × 4000 gives 7000.
        String paymentMethod = paymentMethodCombo.getValue();

    // Create invoice
    InvoiceRequest invoiceRequest = new InvoiceRequest(
        "FAC-" + System.currentTimeMillis(), // Generate a unique invoice number
        customerNameField.getText(),
        customerPhoneField.getText(),
        LocalDateTime.now(),
        paymentMethod,
        subTotal,
        0.0,
        0.0,
        0.0,
        cartItems.stream()
            .map(item -> new InvoiceItemRequest(
                item.getProductId(),
                item.getProductName(),
                item.getQuantity(),
                item.getUnitPrice(),
                item.getTotalPrice()))
            .collect(Collectors.toList()),
        UUID.fromString(shopId)
    );
    // POS order -> not an online order
    invoiceRequest.setIsOnlineOrder(false);

        // Stock, invoice and PDF calls run on a separate thread so the screen stays responsive;
        // every UI change from it goes through Platform.runLater.
        new Thread(() -> {
            // The exits posted so far: a sale that stops before its invoice is saved puts them
            // back, so that validating it again does not deduct the stock twice.
            List<StockAdjustmentRequestDto> postedExits = new ArrayList<>();
            // Stays null until saveInvoice returns, and the outer catch uses that to tell whether
            // the sale was recorded.
            UUID invoiceId = null;
            try {
                // Deduct stock for each item in the cart
                for (CartItem cartItem : soldItems) {
                    // One try per line so that the error message names the product whose exit
                    // failed.
                    try {
                        StockAdjustmentRequestDto adjustmentDto = new StockAdjustmentRequestDto();
                        adjustmentDto.setProductId(cartItem.getProductId());
                        adjustmentDto.setQuantity(cartItem.getQuantity());
                        adjustmentDto.setAdjustmentType("EXIT"); // Deduct stock
                        adjustmentDto.setReason("Vente");
                        adjustmentDto.setShopId(UUID.fromString(shopId));
                        ProductService.adjustProductStock(adjustmentDto);
                        // Recorded only after the call returns without an exception, so the cancel
                        // list holds only exits that were posted.
                        postedExits.add(adjustmentDto);
                    } catch (IOException e) {
                        // One exit refused: the sale stops before its invoice, with the stock as it was.
                        ProductService.cancelStockExits(postedExits);
                        Platform.runLater(() -> {
                            NotificationUtil.showError("Erreur de stock", "Impossible de mettre à jour le stock pour " + cartItem.getProductName() + ": " + e.getMessage());
                        });
                        // Ends the thread without touching the cart, so the cashier can correct it
                        // and validate again.
                        return;
                    }
                }

                // Save invoice
                invoiceId = SaleService.saveInvoice(invoiceRequest);
                // Shown before the PDF is fetched, so a PDF failure afterwards shows this success
                // and then an error.
                Platform.runLater(() -> NotificationUtil.showSuccess("Vente Enregistrée", "La facture a été enregistrée avec succès."));

                // Download and open PDF
                byte[] pdfBytes = SaleService.downloadInvoicePdf(invoiceId);
                // Written to a temporary file so that the system viewer can open it by path.
                File tempPdf = File.createTempFile("facture-", ".pdf");
                try (FileOutputStream fos = new FileOutputStream(tempPdf)) {
                    fos.write(pdfBytes);
                }
                // Opening the file and resetting the cart are done together on the FX thread once
                // the PDF has been written.
                Platform.runLater(() -> {
                    boolean opened = ExternalFileOpener.open(tempPdf);
                    if (!opened) {
                        NotificationUtil.showInfo("Facture enregistrée", "Le PDF se trouve ici : " + tempPdf.getAbsolutePath());
                    }
                    // Runs whether or not the viewer opened, since the sale is already saved.
                    handleCancelSale(); // Reset cart after successful sale and PDF generation
                });

            } catch (IOException e) {
                // Once the invoice is saved the sale is done and only its PDF failed: the cart is
                // reset. Before that, the stock exits are put back and the cart is kept.
                boolean saved = invoiceId != null;
                // A failure in saveInvoice itself also leaves invoiceId null, so its exits are put
                // back too.
                if (!saved) {
                    ProductService.cancelStockExits(postedExits);
                }
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur", (saved ? "La vente est enregistrée, mais sa facture PDF n'a pas pu être ouverte: "
                            : "Échec de la validation de la vente: ") + e.getMessage());
                    if (saved) {
                        // Clears the cart only for a saved sale; an unsaved one stays on screen
                        // for a retry.
                        handleCancelSale();
                    }
                });
            }
        }).start();
    }

    /**
     * Also serves as the reset after a sale, so it must run on the FX thread; the payment method
     * returns to the same default that initialize sets.
     */
    @FXML
    public void handleCancelSale() {
        cartItems.clear();
        updateTotalAmount();
        productSearchCombo.setValue(null);
        productSearchCombo.getEditor().clear();
        paymentMethodCombo.setValue("Espèces");
        customerNameField.clear();
        customerPhoneField.clear();
    }

    // CartItem class to hold cart item details
    public static class CartItem {
        /**
         * Line of the cart with plain fields. totalPrice is a cached product of quantity and unit
         * price, recomputed by the constructor and setQuantity.
         */
        private UUID productId;
        private String productName;
        private int quantity;
        private double unitPrice;
        private double totalPrice;
        /**
         * The product's quantity when the line was created, used as the upper bound for this
         * line's quantity.
         */
        private int initialStock; // Store initial stock for validation

        public CartItem(UUID productId, String productName, int quantity, double unitPrice, int initialStock) {
            this.productId = productId;
            this.productName = productName;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            // Example: 3 units at 1500.0 give 4500.0.
            this.totalPrice = quantity * unitPrice;
            this.initialStock = initialStock;
        }

        public UUID getProductId() { return productId; }
        public void setProductId(UUID productId) { this.productId = productId; }
        public String getProductName() { return productName; }
        public void setProductName(String productName) { this.productName = productName; }
        public int getQuantity() { return quantity; }
        /**
         * Accepts 0 up to initialStock and updates the cached total. With a cap of 4,
         * setQuantity(6) warns and keeps the old quantity, and a negative value is ignored without
         * a warning.
         */
        public void setQuantity(int quantity) {
            if (quantity >= 0 && quantity <= initialStock) { // Ensure quantity is within 0 and initial stock
                this.quantity = quantity;
                this.totalPrice = this.quantity * unitPrice;
            } else if (quantity > initialStock) {
                // Shows a notification, so callers are expected to be on the FX thread, as the
                // shown callers are.
                NotificationUtil.showWarning("Stock Insuffisant", "Quantité maximale atteinte pour " + productName + ". Stock disponible: " + initialStock);
            }
        }
        public double getUnitPrice() { return unitPrice; }
        public void setUnitPrice(double unitPrice) { this.unitPrice = unitPrice; }
        public double getTotalPrice() { return totalPrice; }
        public void setTotalPrice(double totalPrice) { this.totalPrice = totalPrice; }
        public int getInitialStock() { return initialStock; }
        public void setInitialStock(int initialStock) { this.initialStock = initialStock; }
    }
}
