/*
 * Runs a dialog that records a stock entry or exit, with a reason, for one product of the current
 * shop. On load it fills the product combo, shows the selected product's current and minimum
 * stock, and limits the quantity spinner to 0–10000. On confirm it checks the product, quantity,
 * reason and shop ID, builds a StockAdjustmentRequestDto and sends it through ProductService, then
 * closes the dialog only on success. The caller must pass the window through setDialogStage for
 * closing to work, and can preselect a product with setProduct once the FXML fields are injected.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.model.Product;
import sn.quincaillerie.quincaillerie_desktop.model.StockAdjustmentRequestDto;
import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class AdjustStockDialogController {

    @FXML
    private ComboBox<Product> productCombo;
    @FXML
    private Label currentStockLabel;
    @FXML
    private Label minStockLabel;
    @FXML
    private Spinner<Integer> quantitySpinner;
    @FXML
    private RadioButton entryRadio;
    @FXML
    private RadioButton exitRadio;
    @FXML
    private TextArea reasonTextArea;
    @FXML
    private ToggleGroup adjustmentType;

    /**
     * Stays null until setDialogStage is called; until then confirm and cancel leave the window
     * open.
     */
    private Stage dialogStage;

    @FXML
    public void initialize() {
        loadProducts();
        productCombo.setOnAction(event -> updateStockInfo());
        // The spinner starts at 0, which onConfirm rejects, so the user has to pick a quantity
        // before confirming.
        quantitySpinner
                .setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 10000, 0));

        // Ensure ToggleGroup is initialized if not done via FXML
        if (adjustmentType == null) {
            // This fallback runs only when the FXML injects no group; it then puts both radios in
            // one group and selects entry by default.
            adjustmentType = new ToggleGroup();
            entryRadio.setToggleGroup(adjustmentType);
            exitRadio.setToggleGroup(adjustmentType);
            entryRadio.setSelected(true);
        }
    }

    private void loadProducts() {
        try {
            String shopId = SessionManager.getShopId();
            // Without a shop ID the combo stays empty, so any later confirm stops at the missing
            // product check.
            if (shopId == null || shopId.isEmpty()) {
                NotificationUtil.showError("Erreur",
                        "ID du magasin non disponible. Veuillez vous reconnecter.");
                return;
            }
            List<Product> products = ProductService.getAllProductsForShop(0, 1000);
            productCombo.setItems(FXCollections.observableArrayList(products));
            // Show product name in the combo box
            productCombo.setCellFactory(listView -> new ListCell<Product>() {
                @Override
                protected void updateItem(Product item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? "" : item.getName());
                }
            });
            productCombo.setButtonCell(new ListCell<Product>() {
                @Override
                protected void updateItem(Product item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? "" : item.getName());
                }
            });
        } catch (IOException e) {
            NotificationUtil.showError("Erreur", "Impossible de charger les produits: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows the stock figures of the current selection, or "0" in both labels when nothing is
     * selected.
     */
    private void updateStockInfo() {
        Product selected = productCombo.getValue();
        if (selected != null) {
            currentStockLabel.setText(String.valueOf(selected.getQuantity()));
            minStockLabel.setText(String.valueOf(selected.getMinStockAlert()));
        } else {
            currentStockLabel.setText("0");
            minStockLabel.setText("0");
        }
    }

    @FXML
    public void onConfirm() {
        Product product = productCombo.getValue();
        if (product == null) {
            NotificationUtil.showWarning("Avertissement", "Veuillez sélectionner un produit.");
            return;
        }
        int quantity = quantitySpinner.getValue();
        // The quantity is always sent positive and the direction travels in the type, so removing
        // 5 units sends quantity 5 with "EXIT".
        if (quantity <= 0) {
            NotificationUtil.showWarning("Avertissement", "Veuillez entrer une quantité valide.");
            return;
        }
        String reason = reasonTextArea.getText().trim();
        if (reason.isEmpty()) {
            NotificationUtil.showWarning("Avertissement", "Veuillez indiquer un motif pour l'ajustement.");
            return;
        }
        // Only the entry radio is read, so any state other than entry selected is sent as "EXIT".
        String adjustmentTypeStr = entryRadio.isSelected() ? "ENTRY" : "EXIT";
        String shopId = SessionManager.getShopId();
        if (shopId == null || shopId.isEmpty()) {
            NotificationUtil.showError("Erreur",
                    "ID du magasin non disponible. Impossible d'ajuster le stock.");
            return;
        }
        try {
            StockAdjustmentRequestDto requestDto = new StockAdjustmentRequestDto();
            // Both UUID.fromString calls here throw IllegalArgumentException on a malformed ID,
            // which the second catch reports.
            requestDto.setProductId(UUID.fromString(product.getId()));
            requestDto.setQuantity(quantity);
            requestDto.setAdjustmentType(adjustmentTypeStr);
            requestDto.setReason(reason);
            requestDto.setShopId(UUID.fromString(shopId));
            ProductService.adjustProductStock(requestDto);
            NotificationUtil.showSuccess("Succès",
                    "Stock ajusté avec succès pour " + product.getName() + ".");
            // The dialog closes only after the request returns; on either failure it stays open
            // with the entered values for another try.
            closeDialog();
        } catch (IOException e) {
            NotificationUtil.showError("Erreur",
                    "Erreur lors de l'ajustement du stock: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            NotificationUtil.showError("Erreur", "ID du magasin invalide: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    public void onCancel() {
        closeDialog();
    }

    private void closeDialog() {
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }

    /**
     * Présélectionne un produit spécifique dans la liste
     */
    public void setProduct(Product product) {
        // productCombo is null before FXML injection, so a call made that early does nothing; the
        // labels are refreshed so they match the preselected product.
        if (product != null && productCombo != null) {
            productCombo.getSelectionModel().select(product);
            updateStockInfo();
        }
    }
}
