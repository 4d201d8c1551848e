/*
 * Drives a two-step password reset in its own window. The first step sends the entered e-mail to
 * request an OTP; on success it gives way to a second step, where the OTP and a new password are
 * submitted with the same e-mail. Text listeners enable each step's button only when its fields
 * hold text. Each server call runs on a background thread with the spinner shown, and its outcome
 * is reported through showMessage on the JavaFX thread.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.service.AuthService;

public class ForgotPasswordController {
    @FXML private Text titleText;
    @FXML private Text descriptionText;
    @FXML private VBox emailStep;
    @FXML private TextField emailField;
    @FXML private Button sendOtpButton;
    @FXML private VBox resetStep;
    @FXML private TextField otpField;
    @FXML private PasswordField newPasswordField;
    @FXML private PasswordField confirmPasswordField;
    @FXML private Button confirmResetButton;
    @FXML private ProgressIndicator progressIndicator;
    @FXML private Label messageLabel;

    /**
     * Both buttons start disabled. The listeners react only to later edits, so typing in a field
     * is what can first enable them.
     */
    @FXML
    public void initialize() {
        emailStep.setVisible(true);
        resetStep.setVisible(false);
        progressIndicator.setVisible(false);
        messageLabel.setVisible(false);
        sendOtpButton.setDisable(true);

        emailField.textProperty().addListener((obs, oldVal, newVal) -> validateEmailField());
        confirmResetButton.setDisable(true);

        newPasswordField.textProperty().addListener((obs, oldVal, newVal) -> validateResetFields());
        confirmPasswordField.textProperty().addListener((obs, oldVal, newVal) -> validateResetFields());
        otpField.textProperty().addListener((obs, oldVal, newVal) -> validateResetFields());
    }

    private void validateEmailField() {
        // An address made only of spaces counts as empty.
        boolean disable = emailField.getText().trim().isEmpty();
        sendOtpButton.setDisable(disable);
    }

    private void validateResetFields() {
        // The OTP is trimmed before the check but the passwords are not, so a password made only
        // of spaces still enables the button.
        boolean disable = otpField.getText().trim().isEmpty() ||
                newPasswordField.getText().isEmpty() ||
                confirmPasswordField.getText().isEmpty();
        confirmResetButton.setDisable(disable);
    }

    @FXML
    private void handleSendOtp() {
        String email = emailField.getText().trim();
        if (email.isEmpty()) {
            showMessage("Veuillez entrer votre adresse e-mail.", true);
            return;
        }

        // The send button stays disabled while the request runs and is re-enabled only on failure;
        // on success the whole email step is hidden instead.
        sendOtpButton.setDisable(true);
        progressIndicator.setVisible(true);
        messageLabel.setVisible(false);

        new Thread(() -> {
            try {
                AuthService.requestPasswordReset(email);
                Platform.runLater(() -> {
                    showMessage("Un code OTP a été envoyé à votre numéro de téléphone.", false);
                    emailStep.setVisible(false);
                    resetStep.setVisible(true);
                    titleText.setText("Réinitialiser le mot de passe");
                    descriptionText.setText("Entrez le code OTP reçu et votre nouveau mot de passe.");
                    progressIndicator.setVisible(false);
                    // Enabled right away even though the reset fields are still empty;
                    // handleResetPassword repeats the emptiness check before sending anything.
                    confirmResetButton.setDisable(false);
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    showMessage("Erreur: " + e.getMessage(), true);
                    sendOtpButton.setDisable(false);
                    progressIndicator.setVisible(false);
                });
            }
        }).start();
    }

    @FXML
    private void handleResetPassword() {
        // The e-mail is read from the hidden first-step field, which still holds the address the
        // OTP was requested for.
        String email = emailField.getText().trim();
        String otp = otpField.getText().trim();
        String newPassword = newPasswordField.getText();
        String confirmPassword = confirmPasswordField.getText();

        // The checks run in order: empty, match, then length. For example, "abc1234" typed twice
        // passes the match but fails the eight-character minimum, while "abc12345" passes.
        if (otp.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            showMessage("Veuillez remplir tous les champs.", true);
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            showMessage("Les mots de passe ne correspondent pas.", true);
            return;
        }

        if (newPassword.length() < 8) {
            showMessage("Le mot de passe doit contenir au moins 8 caractères.", true);
            return;
        }

        confirmResetButton.setDisable(true);
        progressIndicator.setVisible(true);
        messageLabel.setVisible(false);

        new Thread(() -> {
            try {
                AuthService.resetPasswordWithOtp(email, otp, newPassword, confirmPassword);
                // On success the confirm button stays disabled, so the same OTP cannot be sent
                // again from this window; the user leaves through handleBackToLogin.
                Platform.runLater(() -> {
                    showMessage("Votre mot de passe a été réinitialisé avec succès. Vous pouvez maintenant vous connecter.", false);
                    progressIndicator.setVisible(false);
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    showMessage("Erreur: " + e.getMessage(), true);
                    confirmResetButton.setDisable(false);
                    progressIndicator.setVisible(false);
                });
            }
        }).start();
    }

    @FXML
    private void handleBackToLogin() {
        // Uses whichever step's container is attached to a scene; both steps share one window,
        // which is closed rather than switched to another scene.
        Stage stage = (Stage) (emailStep.getScene() != null ? emailStep.getScene().getWindow() : resetStep.getScene().getWindow());
        stage.close(); // Close the password reset window
    }

    private void showMessage(String message, boolean isError) {
        messageLabel.setText(message);
        // Errors show in red and confirmations in green; the label stays visible until a new
        // request hides it.
        messageLabel.setStyle(isError ? "-fx-text-fill: #ef4444;" : "-fx-text-fill: #10b981;");
        messageLabel.setVisible(true);
    }
}
