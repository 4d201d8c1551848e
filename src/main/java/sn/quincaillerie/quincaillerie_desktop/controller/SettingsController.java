/*
 * Edits the current shop's profile on a settings form. initialize fills fixed language and
 * currency choices, then loads the stored details with ShopService.getShopDetails on a background
 * thread and copies them into the fields on the FX thread. handleSaveSettings checks the GPS pair
 * on the FX thread, builds a ShopDetailsDto from the fields and sends it through
 * ShopService.updateShopDetails on another thread. Success and failure are reported through
 * NotificationUtil, posted with Platform.runLater.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import sn.quincaillerie.quincaillerie_desktop.model.ShopDetailsDto;
import sn.quincaillerie.quincaillerie_desktop.service.ShopService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;

public class SettingsController {

    @FXML private TextField shopNameField;
    @FXML private TextField phoneField;
    @FXML private TextField addressField;
    @FXML private TextField emailField;
    @FXML private TextField taxNumberField;
    @FXML private TextField latitudeField;
    @FXML private TextField longitudeField;
    @FXML private ComboBox<String> languageCombo;
    @FXML private ComboBox<String> currencyCombo;

    @FXML
    public void initialize() {
        // Remplir les ComboBox si elles sont dans le FXML
        if (languageCombo != null) {
            // The null check lets the controller work with an FXML that has no language or
            // currency combo. The first option of each is preselected.
            languageCombo.getItems().addAll("Français", "English", "Wolof");
            languageCombo.setValue("Français");
        }

        if (currencyCombo != null) {
            currencyCombo.getItems().addAll("FCFA (XOF)", "Euro (€)", "Dollar ($)");
            currencyCombo.setValue("FCFA (XOF)");
        }

        // Charger les détails de la boutique existants
        loadShopDetails();
    }

    private void loadShopDetails() {
        // The fetch runs off the FX thread, and the fields are filled inside runLater.
        new Thread(() -> {
                    try {
                        ShopDetailsDto shopDetails = ShopService.getShopDetails();
                        Platform.runLater(() -> {
                            // A null result leaves the form as it was, with no message shown.
                            if (shopDetails != null) {
                                shopNameField.setText(shopDetails.getName());
                                phoneField.setText(shopDetails.getPhone());
                                addressField.setText(shopDetails.getAddress());
                                emailField.setText(shopDetails.getEmail());
                                taxNumberField.setText(shopDetails.getTaxNumber());
                                // Missing coordinates become empty text, which the save check
                                // reads as "no position".
                                latitudeField.setText(shopDetails.getLatitude() != null ? shopDetails.getLatitude().toString() : "");
                                longitudeField.setText(shopDetails.getLongitude() != null ? shopDetails.getLongitude().toString() : "");
                            }
                        });
                    } catch (IOException e) {
                        Platform.runLater(() -> NotificationUtil.showError("Erreur de chargement", "Impossible de charger les informations de la boutique: " + e.getMessage()));
                    }
                }).start();
    }

    @FXML
    public void handleSaveSettings() {
        Double latitude;
        Double longitude;
        try {
            // A comma is accepted as the decimal separator, so "14,69" is parsed as 14.69.
            String latitudeText = latitudeField.getText().trim().replace(',', '.');
            String longitudeText = longitudeField.getText().trim().replace(',', '.');
            // Exactly one empty coordinate is rejected. Both empty is allowed and saves no
            // position.
            if (latitudeText.isEmpty() != longitudeText.isEmpty()) {
                NotificationUtil.showWarning("Position du magasin", "Renseignez la latitude et la longitude.");
                return;
            }
            // Non-numeric text makes Double.valueOf throw NumberFormatException, which the catch
            // below turns into a warning.
            latitude = latitudeText.isEmpty() ? null : Double.valueOf(latitudeText);
            longitude = longitudeText.isEmpty() ? null : Double.valueOf(longitudeText);
            // Past the check above, both values are null or both are set, so testing latitude
            // alone covers the pair. For example, 14.7 and -17.4 pass, while a latitude of 95
            // fails.
            if (latitude != null && (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)) {
                NotificationUtil.showWarning("Position du magasin", "Les coordonnées GPS ne sont pas valides.");
                return;
            }
        } catch (NumberFormatException e) {
            NotificationUtil.showWarning("Position du magasin", "Saisissez des coordonnées GPS numériques.");
            return;
        }

        // Créer un objet ShopDetailsDto avec les données du formulaire
        ShopDetailsDto shopDetails = new ShopDetailsDto(
                shopNameField.getText(),
                addressField.getText(),
                phoneField.getText(),
                emailField.getText(),
                taxNumberField.getText(),
                null // logoUrl
        );
        // The constructor takes no coordinates, so they are set afterward. Its arguments run name,
        // address, phone, which is not the order of the fields above.
        shopDetails.setLatitude(latitude);
        shopDetails.setLongitude(longitude);

        // Appeler le service pour sauvegarder les détails de la boutique
        new Thread(() -> {
                    try {
                        // The success notice is shown only if updateShopDetails returns without an
                        // IOException.
                        ShopService.updateShopDetails(shopDetails);
                        Platform.runLater(() -> NotificationUtil.showSuccess("Paramètres enregistrés", "Les informations de votre Qstore ont été mises à jour avec succès."));
                    } catch (IOException e) {
                        Platform.runLater(() -> NotificationUtil.showError("Erreur de sauvegarde", "Impossible d'enregistrer les modifications: " + e.getMessage()));
                    }
                }).start();
    }
}
