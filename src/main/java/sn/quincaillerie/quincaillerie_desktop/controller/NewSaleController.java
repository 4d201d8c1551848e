/*
 * Runs a point-of-sale screen where the cashier finds products, builds a cart within each
 * product's stock, can mark the sale as a loan, and then validates it. Typing in the search box
 * schedules a delayed lookup on a single background thread, and the results are handed back to the
 * FX thread. The cart list is shared by the table cells, the add methods and updateTotalAmount,
 * which caches the sum that validation then uses as the subtotal. On validation, a new thread
 * posts one stock exit per item, saves the invoice, and then fetches and opens its PDF; stock
 * exits already posted are put back if the invoice is never saved. initialize must run before any
 * handler, because it binds the table to the cart list.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

import sn.quincaillerie.quincaillerie_desktop.controller.CashierController.CartItem;
import sn.quincaillerie.quincaillerie_desktop.model.InvoiceItemRequest;
import sn.quincaillerie.quincaillerie_desktop.model.InvoiceRequest;
import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.model.StockAdjustmentRequestDto;
import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.service.SaleService;
import sn.quincaillerie.quincaillerie_desktop.utils.ExternalFileOpener;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class NewSaleController {

    /**
     * The loan, payment and customer controls are null-checked in most places, so the screen still
     * works if the layout leaves them out; productSearchCombo, the table columns and
     * totalAmountLabel are used without checks and must be present.
     */
    @FXML private ComboBox<Product> productSearchCombo;
    @FXML private TableView<CartItem> cartTable;
    @FXML private TableColumn<CartItem, String> productNameCol;
    @FXML private TableColumn<CartItem, Double> unitPriceCol;
    @FXML private TableColumn<CartItem, Integer> quantityCol;
    @FXML private TableColumn<CartItem, Double> totalPriceCol;
    @FXML private TableColumn<CartItem, Void> actionCol;
    @FXML private Label totalAmountLabel;
    @FXML private ComboBox<String> paymentMethodCombo; // ComboBox pour le mode de paiement
    @FXML private TextField customerNameField;         // Champ pour le nom du client
    @FXML private TextField customerPhoneField;        // Champ pour le téléphone du client
    @FXML private CheckBox loanCheckBox;               // Case à cocher pour marquer la vente en prêt
    @FXML private DatePicker loanDueDatePicker;        // Date d'échéance du prêt (affichée si loanCheckBox sélectionné)
    @FXML private TextField initialPaymentField;       // Montant versé initialement (optionnel)

    /**
     * Backing list of cartTable, bound in setupCartTable; the spinner and delete cells change it
     * through their table, so every change made here shows in the table and the reverse.
     */
    private ObservableList<CartItem> cartItems = FXCollections.observableArrayList();
    /**
     * Cached sum of the cart, written only by updateTotalAmount; it goes stale if a quantity
     * changes without that call.
     */
    private double currentTotal = 0.0;
    /** A daemon thread, so a search left pending never keeps the program running once its windows close. */
    private ScheduledExecutorService searchExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The most recent scheduled search, kept so the next keystroke can cancel it before scheduling
     * its own.
     */
    private ScheduledFuture<?> lastSearchTask;

    @FXML
    public void initialize() {
        // Seeds the four payment methods and picks cash, which handleCancelSale restores after
        // each sale.
        if (paymentMethodCombo != null) {
            paymentMethodCombo.getItems().addAll("Espèces", "Wave", "Orange Money", "Carte Bancaire");
            paymentMethodCombo.setValue("Espèces"); // Default
        }

        // ── Option Prêt ──────────────────────────────────────────────────────
        if (loanCheckBox != null) {
            // Afficher ou masquer les champs du prêt selon la case
            loanCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                // setManaged follows setVisible so that the hidden loan fields also give up their
                // layout space instead of leaving a gap.
                if (loanDueDatePicker != null) {
                    loanDueDatePicker.setVisible(newVal);
                    loanDueDatePicker.setManaged(newVal);
                }
                if (initialPaymentField != null) {
                    initialPaymentField.setVisible(newVal);
                    initialPaymentField.setManaged(newVal);
                }
                if (newVal) {
                    // Ajouter la méthode "Prêt" dans la liste si pas encore présente
                    if (paymentMethodCombo != null && !paymentMethodCombo.getItems().contains("Prêt")) {
                        // Inserted at the top only once; the contains check stops repeated
                        // checking and unchecking from adding duplicates.
                        paymentMethodCombo.getItems().add(0, "Prêt");
                    }
                    if (paymentMethodCombo != null) paymentMethodCombo.setValue("Prêt");
                } else {
                    // Revenir à "Espèces" si "Prêt" était sélectionné
                    if (paymentMethodCombo != null && "Prêt".equals(paymentMethodCombo.getValue())) {
                        // Only a value of "Prêt" is reset, so a method the cashier picked on
                        // purpose is kept when the box is unchecked.
                        paymentMethodCombo.setValue("Espèces");
                    }
                }
            });
        }
        // ─────────────────────────────────────────────────────────────────────

        setupCartTable();
        setupProductSearchCombo();
        // Runs once at startup so the label shows a zero total for the empty cart before anything
        // is added.
        updateTotalAmount();
    }

    private void setupCartTable() {
        // PropertyValueFactory finds values by reflection, so "productName" is read through
        // getProductName on CartItem; renaming a getter silently empties the column.
        productNameCol.setCellValueFactory(new PropertyValueFactory<>("productName"));
        unitPriceCol.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        totalPriceCol.setCellValueFactory(new PropertyValueFactory<>("totalPrice"));

        unitPriceCol.setCellFactory(col -> new TableCell<CartItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Uses grouping and no decimals in the default locale; for example, 12500.4 is
                    // shown as "12,500 FCFA" in an English locale.
                    setText(String.format("%,.0f FCFA", item));
                }
            }
        });

        totalPriceCol.setCellFactory(col -> new TableCell<CartItem, Double>() {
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
        quantityCol.setCellFactory(col -> new TableCell<CartItem, Integer>() {
            private final Spinner<Integer> spinner = new Spinner<>();
            private final SpinnerValueFactory<Integer> valueFactory =
                    new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000, 0);
            // Set while updateItem pushes the model's quantity into the spinner, so the listener
            // ignores that change instead of writing it back and refreshing the table, which would
            // call updateItem again.
            private boolean updatingSpinnerFromCell = false;

            {
                spinner.setValueFactory(valueFactory);
                spinner.setPrefWidth(90);
                spinner.valueProperty().addListener((obs, oldValue, newValue) -> {
                    if (updatingSpinnerFromCell) {
                        return;
                    }
                    // Cells are reused across rows, so the row's item is looked up by its current
                    // index on each change rather than captured when the cell is built.
                    int rowIndex = getIndex();
                    if (rowIndex < 0 || getTableView() == null || rowIndex >= getTableView().getItems().size()) {
                        return;
                    }
                    CartItem item = getTableView().getItems().get(rowIndex);
                    if (item == null) {
                        return;
                    }
                    // A value from 0 up to the stock is stored, the total is recomputed and the
                    // table is refreshed so that the line-total column shows the new amount.
                    if (newValue >= 0 && newValue <= item.getInitialStock()) {
                        item.setQuantity(newValue);
                        updateTotalAmount();
                        getTableView().refresh();
                    } else if (newValue > item.getInitialStock()) {
                        // A value above the stock is snapped back to the stock, which fires this
                        // listener again with an allowed value that is then stored; for example,
                        // with a stock of 5, typing 7 ends with a quantity of 5.
                        valueFactory.setValue(item.getInitialStock());
                    }
                });
            }

            @Override
            protected void updateItem(Integer item, boolean empty) {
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

        actionCol.setCellFactory(col -> new TableCell<CartItem, Void>() {
            private final Button deleteButton = new Button("🗑️");
            {
                deleteButton.setStyle("-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-size: 14px; -fx-background-radius: 8; -fx-min-width: 40;");
                deleteButton.setOnAction(event -> {
                    // Removes the item shown on this row from the bound list, so the row
                    // disappears, and then recomputes the total without it.
                    getTableView().getItems().remove(getTableRow().getItem());
                    updateTotalAmount();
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
        cartTable.setItems(cartItems);
    }

    private void setupProductSearchCombo() {
        // fromString returns null, so typed text never becomes a selection by itself; a product is
        // selected only by picking it from the popup.
        productSearchCombo.setConverter(new StringConverter<Product>() {
            @Override
            public String toString(Product product) {
                return product == null ? "" : product.getName();
            }

            @Override
            public Product fromString(String string) {
                return null;
            }
        });

        // Every edit of the text restarts a 300 ms delay, so a burst of typing leads to a single
        // lookup; for example, typing "vis" quickly searches only for "vis".
        productSearchCombo.getEditor().textProperty().addListener((obs, oldText, newText) -> {
            // Cleared text, including the clear after a product is added, hides the popup and
            // starts no search.
            if (newText == null || newText.isEmpty()) {
                productSearchCombo.hide();
                return;
            }
            if (lastSearchTask != null && !lastSearchTask.isDone()) {
                // Cancels with interrupt, so a search that is still waiting or already running is
                // abandoned in favour of the newer text.
                lastSearchTask.cancel(true);
            }
            lastSearchTask = searchExecutor.schedule(() -> {
                try {
                    // Runs on the executor's daemon thread; without a shop in the session, nothing
                    // is searched and the popup is left as it is.
                    String shopId = SessionManager.getShopId();
                    if (shopId == null) { return; }
                    
                    List<Product> searchResults = ProductService.searchProducts(shopId, newText, null, 0, 20);
                    // ComboBox items may only be changed on the FX thread, so the results are
                    // handed over with runLater.
                    Platform.runLater(() -> {
                        productSearchCombo.getItems().setAll(searchResults);
                        if (!searchResults.isEmpty()) {
                            productSearchCombo.show();
                        } else {
                            productSearchCombo.hide();
                        }
                    });
                } catch (IOException e) {
                    // Errors are ignored while typing.
                }
            }, 300, TimeUnit.MILLISECONDS);
        });

        // Fires when a product is picked from the popup; the pick is added to the cart at once and
        // the box is emptied for the next search.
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
     * Adds the selected product when there is one; otherwise it looks up the typed text as a
     * barcode, then as a name, and warns when the text is empty or matches nothing.
     */
    @FXML
    public void handleAddItem() {
        Product selectedProduct = productSearchCombo.getSelectionModel().getSelectedItem();
        String searchText = productSearchCombo.getEditor().getText().trim();

        if (selectedProduct != null) {
            addProductToCart(selectedProduct);
            productSearchCombo.getEditor().clear();
            productSearchCombo.hide();
        } else if (!searchText.isEmpty()) {
            // If no product is selected from combo, try searching by barcode or name
            String shopId = SessionManager.getShopId();
            if (shopId == null || shopId.isEmpty()) {
                NotificationUtil.showError("Erreur", "ID du magasin non disponible.");
                return;
            }
            try {
                // Try barcode first
                Product product = ProductService.getProductByBarcode(searchText, shopId);
                // A barcode miss falls back to a name search that asks for a single result, so an
                // ambiguous name adds whichever product the service lists first.
                if (product == null) {
                    // If not found by barcode, try by name
                    List<Product> searchResults = ProductService.searchProducts(shopId, searchText, null, 0, 1);
                    if (!searchResults.isEmpty()) {
                        product = searchResults.get(0);
                    }
                }

                if (product != null) {
                    addProductToCart(product);
                    productSearchCombo.getEditor().clear();
                    productSearchCombo.hide();
                } else {
                    NotificationUtil.showWarning("Produit Introuvable", "Aucun produit trouvé pour: " + searchText);
                }
            } catch (IOException e) {
                // A network failure leaves the cart and the typed text unchanged, so the cashier
                // can try again.
                NotificationUtil.showError("Erreur Réseau", "Impossible de récupérer le produit: " + e.getMessage());
            }
        } else {
            NotificationUtil.showWarning("Ajout Produit", "Veuillez sélectionner un produit ou entrer un nom/code-barres.");
        }
    }

    /**
     * Matches cart lines by the product's UUID parsed from its string id, so adding the same
     * product again raises its quantity instead of adding a second line.
     */
    private void addProductToCart(Product product) {
        if (product == null) return;

        Optional<CartItem> existingItem = cartItems.stream()
                .filter(item -> item.getProductId().equals(UUID.fromString(product.getId())))
                .findFirst();

        if (existingItem.isPresent()) {
            CartItem item = existingItem.get();
            // The limit is the stock recorded when the line was first created; for example, with a
            // stock of 3 and 3 already in the cart, a fourth add only shows the warning.
            if (item.getQuantity() < item.getInitialStock()) {
                item.setQuantity(item.getQuantity() + 1);
                cartTable.refresh(); // Manually refresh as we're modifying an object directly
            } else {
                NotificationUtil.showWarning("Stock Insuffisant", "Quantité maximale atteinte pour " + product.getName() + ". Stock disponible: " + item.getInitialStock());
            }
        } else {
            // A new line starts at quantity 1 and keeps the product's current quantity as its
            // stock limit; a product at 0 is refused.
            if (product.getQuantity() > 0) { // Check if product has stock
                cartItems.add(new CartItem(UUID.fromString(product.getId()), product.getName(), 1, product.getPrice(), product.getQuantity()));
            } else {
                NotificationUtil.showWarning("Stock Épuisé", "Le produit " + product.getName() + " est en rupture de stock.");
            }
        }
        // Runs on every branch, including the warning branches, so the label always matches the
        // cart.
        updateTotalAmount();
    }

    private void updateTotalAmount() {
        // Sums each line's total price; an empty cart gives 0.0.
        currentTotal = cartItems.stream().mapToDouble(CartItem::getTotalPrice).sum();
        totalAmountLabel.setText(String.format("%,.0f FCFA", currentTotal));
    }

    /**
     * Checks run in order (empty cart, payment method, shop id, then the loan fields), and the
     * first one that fails shows a warning and stops before anything is sent.
     */
    @FXML
    public void handleValidateSale() {
        if (cartItems.isEmpty()) {
            NotificationUtil.showWarning("Validation Vente", "Le panier est vide.");
            return;
        }
        if (paymentMethodCombo.getValue() == null || paymentMethodCombo.getValue().isEmpty()) {
            NotificationUtil.showWarning("Validation Vente", "Veuillez sélectionner un mode de paiement.");
            return;
        }

        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            NotificationUtil.showError("Erreur", "ID du magasin non disponible.");
            return;
        }

        // Uses the cached total, which is kept current by the add, spinner and delete paths
        // calling updateTotalAmount.
        double subTotal = currentTotal;
        String paymentMethod = paymentMethodCombo.getValue();

        // ── Gestion du prêt ──────────────────────────────────────────────────
        boolean isLoan = loanCheckBox != null && loanCheckBox.isSelected();
        LocalDateTime loanDueDate = null;
        if (isLoan) {
            // Validation obligatoire des champs client
            if (customerNameField.getText() == null || customerNameField.getText().trim().isEmpty()
                    || customerPhoneField.getText() == null || customerPhoneField.getText().trim().isEmpty()) {
                NotificationUtil.showWarning("Prêt",
                        "Pour créer un prêt, renseignez au minimum le nom et le téléphone du client.");
                return;
            }
            // A loan is always recorded as "Prêt", even if the combo was changed after the box was
            // checked.
            paymentMethod = "Prêt"; // Forcer le mode de paiement "Prêt"
            if (loanDueDatePicker != null && loanDueDatePicker.getValue() != null) {
                LocalDate dueDate = loanDueDatePicker.getValue();
                // The due date is optional and becomes midnight at the start of the chosen day.
                loanDueDate = dueDate.atStartOfDay();
            }
        }
        double initialPayment = 0;
        if (isLoan && initialPaymentField != null && initialPaymentField.getText() != null
                && !initialPaymentField.getText().trim().isEmpty()) {
            try {
                initialPayment = Double.parseDouble(
                        initialPaymentField.getText().trim().replaceAll("[^0-9.]", ""));
                // The amount paid may not exceed the sale; for example, with a total of 12000, an
                // entry of 15000 is refused.
                if (initialPayment < 0 || initialPayment > subTotal) {
                    NotificationUtil.showWarning("Prêt",
                            "Le montant versé doit être compris entre 0 et le total de la vente.");
                    return;
                }
            } catch (NumberFormatException ex) {
                NotificationUtil.showWarning("Prêt", "Montant versé invalide.");
                return;
            }
        }
        // ─────────────────────────────────────────────────────────────────────

        // The cart as validated; its stock exits are posted off the FX thread, with the invoice.
        List<CartItem> soldItems = List.copyOf(cartItems);

        // The invoice number comes from the current time in milliseconds, and the lines are built
        // on the FX thread from the cart as validated.
        InvoiceRequest invoiceRequest = new InvoiceRequest(
                "FAC-" + System.currentTimeMillis(),
                customerNameField.getText(),
                customerPhoneField.getText(),
                LocalDateTime.now(),
                paymentMethod,
                subTotal,
                0.0,
                0.0,
                0.0,
                cartItems.stream().map(item -> new InvoiceItemRequest(
                        item.getProductId(),
                        item.getProductName(),
                        item.getQuantity(),
                        item.getUnitPrice(),
                        item.getTotalPrice())
                ).collect(Collectors.toList()),
                UUID.fromString(shopId)
        );
        invoiceRequest.setIsOnlineOrder(false);

        // ── Injection du flag prêt ────────────────────────────────────────────
        if (isLoan) {
            // The loan fields are set only for a loan; the amount paid stays 0 when the field was
            // left empty.
            invoiceRequest.setLoan(true);
            if (loanDueDate != null) invoiceRequest.setLoanDueDate(loanDueDate);
            invoiceRequest.setInitialPaymentAmount(initialPayment);
        }
        // ─────────────────────────────────────────────────────────────────────

        new Thread(() -> {
            // The exits posted so far: a sale that stops before its invoice is saved puts them
            // back, so that validating it again does not deduct the stock twice.
            List<StockAdjustmentRequestDto> postedExits = new ArrayList<>();
            // Stays null until the invoice is saved; the outer catch uses it to tell a failed sale
            // from a saved sale whose PDF failed.
            UUID invoiceId = null;
            try {
                // Effectuer les ajustements de stock pour chaque article du panier
                for (CartItem item : soldItems) {
                    // Each item's exit is posted in cart order and recorded only after its call
                    // succeeds, so postedExits holds exactly the exits to undo.
                    try {
                        StockAdjustmentRequestDto adjustmentDto = new StockAdjustmentRequestDto();
                        adjustmentDto.setProductId(item.getProductId());
                        adjustmentDto.setQuantity(item.getQuantity());
                        adjustmentDto.setAdjustmentType("EXIT"); // "EXIT" pour les sorties de stock
                        adjustmentDto.setReason("Vente");
                        adjustmentDto.setShopId(UUID.fromString(shopId)); // Ajouter l'ID du magasin

                        ProductService.adjustProductStock(adjustmentDto);
                        postedExits.add(adjustmentDto);
                    } catch (IOException e) {
                        // Signaler l'échec de l'ajustement de stock: la vente n'est pas enregistrée
                        ProductService.cancelStockExits(postedExits);
                        // If one item fails, only the exits posted before it are cancelled; for
                        // example, if the third of three items fails, the first two are put back.
                        Platform.runLater(() -> NotificationUtil.showError("Erreur de stock", "Impossible de mettre à jour le stock pour " + item.getProductName() + ": " + e.getMessage()));
                        // Stops before the invoice is saved and keeps the cart, so the cashier can
                        // validate again.
                        return;
                    }
                }

                // An IOException here reaches the outer catch while invoiceId is still null, so
                // the posted exits are cancelled there.
                invoiceId = SaleService.saveInvoice(invoiceRequest);
                Platform.runLater(() -> NotificationUtil.showSuccess("Vente Enregistrée", "La facture a été enregistrée avec succès."));

                // Download the PDF and open it
                byte[] pdfBytes = SaleService.downloadInvoicePdf(invoiceId);
                // The PDF is written to a new temporary file so the system viewer can open it from
                // disk.
                File tempPdf = File.createTempFile("facture-", ".pdf");
                try (FileOutputStream fos = new FileOutputStream(tempPdf)) {
                    fos.write(pdfBytes);
                }

                Platform.runLater(() -> {
                    // When no viewer can open the file, the path is shown so the cashier can find
                    // the PDF.
                    if (!ExternalFileOpener.open(tempPdf)) {
                        NotificationUtil.showInfo(
                            "Facture enregistrée",
                            "La vente est enregistrée. Le PDF se trouve ici : " + tempPdf.getAbsolutePath());
                    }
                    // Runs after the open attempt, on the FX thread, to empty the cart and fields
                    // for the next sale.
                    handleCancelSale(); // Reset the sale UI for a new transaction
                });

            } catch (IOException e) {
                // Once the invoice is saved the sale is done and only its PDF failed: the cart is
                // reset. Before that, the stock exits are put back and the cart is kept.
                boolean saved = invoiceId != null;
                // Exits are put back only when the invoice was never saved, since a saved sale has
                // already used that stock.
                if (!saved) {
                    ProductService.cancelStockExits(postedExits);
                }
                Platform.runLater(() -> {
                    NotificationUtil.showError("Erreur", (saved ? "La vente est enregistrée, mais sa facture PDF n'a pas pu être ouverte: "
                            : "Échec de la validation de la vente: ") + e.getMessage());
                    if (saved) {
                        // A saved sale is finished even though its PDF failed, so the cart is
                        // reset to prevent validating it a second time.
                        handleCancelSale();
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the cart, the total, the search text and the customer fields, and restores cash as
     * the payment method.
     */
    @FXML
    public void handleCancelSale() {
        // The cart is cleared only when the table was injected; the total is recomputed either
        // way.
        if (cartTable != null) {
            cartItems.clear();
        }
        updateTotalAmount();
        productSearchCombo.getEditor().clear();
        if (paymentMethodCombo != null) paymentMethodCombo.setValue("Espèces");
        if (customerNameField != null) customerNameField.clear();
        if (customerPhoneField != null) customerPhoneField.clear();
    }
}
