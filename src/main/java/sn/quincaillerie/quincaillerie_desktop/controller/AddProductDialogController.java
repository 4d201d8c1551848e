/*
 * Reads the product form, checks that a name is given and that the numeric fields parse, then
 * sends the values to ProductService.createProduct. A validation or server failure only shows a
 * notification and leaves the dialog open with its input intact. Blank optional text fields are
 * sent as null instead of empty strings.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.service.ProductService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;

/**
 * Dialog creating a product in the session's shop. It closes after a successful save, so the
 * products list behind it reloads with the new product.
 */
public class AddProductDialogController {

    @FXML private TextField nameField;
    @FXML private TextField barcodeField;
    /**
     * If no category is picked, getValue is null and the product is created with a null category.
     */
    @FXML private ComboBox<String> categoryCombo;
    @FXML private TextField priceField;
    @FXML private TextField quantityField;
    @FXML private TextField minStockField;
    @FXML private TextField imageUrlField;

    @FXML
    public void initialize() {
        // The same categories as the products filter.
        categoryCombo.getItems().addAll("Électronique", "Outils", "Matériaux");
    }

    /**
     * Checks run in order (name, then numbers, then the server call), and the first failure ends
     * the method.
     */
    @FXML
    private void handleSave() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            NotificationUtil.showWarning("Produit", "Le nom du produit est obligatoire.");
            return;
        }
        double price;
        int quantity;
        int minStockAlert;
        try {
            // A comma is accepted as the decimal mark: "12,5" becomes "12.5" and parses as 12.5.
            // An empty field or grouped digits such as "1 000" throw NumberFormatException and
            // lead to the warning below.
            price = Double.parseDouble(priceField.getText().trim().replace(',', '.'));
            // Unlike the alert level, the quantity is required, because an empty field fails to
            // parse.
            quantity = Integer.parseInt(quantityField.getText().trim());
            // The alert level is optional: empty means no alert level.
            String minStock = minStockField.getText().trim();
            minStockAlert = minStock.isEmpty() ? 0 : Integer.parseInt(minStock);
        } catch (NumberFormatException e) {
            NotificationUtil.showWarning("Produit", "Le prix, la quantité et le seuil d'alerte doivent être des nombres.");
            return;
        }
        try {
            // The product returned by createProduct is not used here.
            ProductService.createProduct(name, blankToNull(barcodeField.getText()), categoryCombo.getValue(), price,
                    quantity, minStockAlert, blankToNull(imageUrlField.getText()));
            NotificationUtil.showSuccess("Produit", "Le produit " + name + " a été ajouté.");
            // The dialog closes only after the save succeeds, so a failed call keeps the typed
            // values for another try.
            closeDialog();
        } catch (IOException e) {
            NotificationUtil.showError("Produit", "Impossible d'ajouter le produit: " + e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }

    /**
     * Finds the window through one of the form's fields, so it closes whichever stage shows this
     * form.
     */
    private void closeDialog() {
        ((Stage) nameField.getScene().getWindow()).close();
    }

    /**
     * Spaces alone give null, and surrounding spaces are removed: "  AB12 " becomes "AB12".
     */
    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
