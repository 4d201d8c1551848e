/*
 * Shows a payment dialog that puts the amount due, a fixed receiving phone number and the chosen
 * mobile-money mode into a QR code image. The caller sets the amount with setTotalAmountDue after
 * the FXML is loaded. A mode button then stores the mode, shows the hidden QR area and renders the
 * payload from buildPaymentPayload. Confirming needs a stored mode and only shows a success notice
 * before closing the window; cancelling closes it directly.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.Locale;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;

public class PaymentDialogController {

    @FXML
    private Button waveBtn;
    @FXML
    private Button orangeMoneyBtn;
    @FXML
    private VBox qrCodeContainer;
    @FXML
    private Label amountToPayLabel;
    @FXML
    private Label payToLabel;
    @FXML
    private ImageView qrCodeImageView;
    @FXML
    private Button confirmPaymentBtn;
    @FXML
    private Button cancelBtn;

    private double totalAmountDue;
    /**
     * Null until a mode button is pressed; handleConfirmPayment checks it before closing the
     * window.
     */
    private String selectedPaymentMethod;
    // Numéro unique de réception des paiements
    private String payToPhone = "770000000";

    /**
     * Needs amountToPayLabel to be injected, so call this after the FXML load. Call it before any
     * mode button as well, or the QR payload carries an amount of 0. Digit grouping follows the
     * default locale, so 12500 shows as "12,500 FCFA" with English settings.
     */
    public void setTotalAmountDue(double amount) {
        this.totalAmountDue = amount;
        amountToPayLabel.setText(String.format("%,.0f FCFA", totalAmountDue)); // Format FCFA without decimals
    }

    @FXML
    public void initialize() {
        // Cacher le conteneur QR Code au début
        qrCodeContainer.setVisible(false);
        // The area is made unmanaged as well as invisible, so it takes no layout space until
        // showQrCode turns both flags back on.
        qrCodeContainer.setManaged(false);
        if (payToLabel != null) {
            payToLabel.setText("Payer à : " + payToPhone);
        }
    }

    @FXML
    private void handleWavePayment() {
        selectedPaymentMethod = "Wave";
        showQrCode();
    }

    @FXML
    private void handleOrangeMoneyPayment() {
        selectedPaymentMethod = "Orange Money";
        showQrCode();
    }

    private void showQrCode() {
        qrCodeContainer.setVisible(true);
        qrCodeContainer.setManaged(true);
        if (payToLabel != null) {
            payToLabel.setText("Payer à : " + payToPhone + (selectedPaymentMethod != null ? " via " + selectedPaymentMethod : ""));
        }

        try {
            // Construire le payload: "MODE|PHONE:<num>|AMOUNT:<montant>"
            String payload = buildPaymentPayload(selectedPaymentMethod, payToPhone, totalAmountDue);
            QRCodeWriter qrWriter = new QRCodeWriter();
            // Encodes the payload into a 400 by 400 matrix. It is turned into an AWT image and
            // then into a JavaFX image for the view.
            BitMatrix bitMatrix = qrWriter.encode(payload, BarcodeFormat.QR_CODE, 400, 400);
            BufferedImage qrBuffered = MatrixToImageWriter.toBufferedImage(bitMatrix);
            Image fxImage = SwingFXUtils.toFXImage(qrBuffered, null);
            qrCodeImageView.setImage(fxImage);
        } catch (WriterException we) {
            NotificationUtil.showError("Erreur QR", "Impossible de générer le QR Code: " + we.getMessage());
            we.printStackTrace();
            // Both failure branches clear the view, so no QR code from an earlier mode stays on
            // screen.
            qrCodeImageView.setImage(null);
        } catch (Exception e) {
            NotificationUtil.showError("Erreur de chargement d'image", "Erreur lors de l'affichage du QR Code: " + e.getMessage());
            e.printStackTrace();
            qrCodeImageView.setImage(null);
        }
    }

    /**
     * Rounds the amount half up with no grouping, so 12500.5 gives AMOUNT:12501 in any locale.
     */
    private String buildPaymentPayload(String method, String phone, double amount) {
        // Format de l'amount sans décimales et sans séparateur, quelle que soit la langue (ex: 12500)
        String amt = String.format(Locale.ROOT, "%.0f", amount);
        if (method == null) method = "";
        // All whitespace is removed and the text is upper-cased, so the second button's two-word
        // mode matches the ORANGEMONEY case. With 12500.4 the result is
        // "ORANGEMONEY|PHONE:<number>|AMOUNT:12500". A null or unknown mode falls through to the
        // generic PAY prefix.
        method = method.replaceAll("\\s+", "").toUpperCase();
        switch (method) {
            case "WAVE":
                return "WAVE|PHONE:" + phone + "|AMOUNT:" + amt;
            case "ORANGEMONEY":
            case "ORANGE MONEY":
                // Le mode envoyé est 'ORANGEMONEY'
                return "ORANGEMONEY|PHONE:" + phone + "|AMOUNT:" + amt;
            default:
                // fallback générique
                return "PAY|PHONE:" + phone + "|AMOUNT:" + amt;
        }
    }

    @FXML
    private void handleConfirmPayment() {
        // A null or empty mode means no button was pressed, so the window stays open and a warning
        // is shown.
        if (selectedPaymentMethod != null && !selectedPaymentMethod.isEmpty()) {
            // LOGIQUE SIMULÉE (aucun appel API ici)
            NotificationUtil.showSuccess("Paiement Confirmé (Simulé)", "Le paiement de " + String.format("%,.0f FCFA", totalAmountDue) + " via " + selectedPaymentMethod + " a été simulé.");
            // Fermer le dialogue
            Stage stage = (Stage) confirmPaymentBtn.getScene().getWindow();
            stage.close();
        } else {
            NotificationUtil.showWarning("Mode de paiement", "Veuillez sélectionner un mode de paiement.");
        }
    }

    @FXML
    private void handleCancel() {
        // The window is reached through the button's scene, so this cast holds only when the
        // dialog is shown in a Stage.
        Stage stage = (Stage) cancelBtn.getScene().getWindow();
        stage.close();
    }
}
