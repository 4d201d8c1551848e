/*
 * Validates the credentials locally, then runs AuthService.login on a new thread and returns to
 * the FX thread through Platform.runLater for every session and UI change. On success the answer's
 * fields go into SessionManager, the email is saved or forgotten according to the checkbox, and
 * the stage gets a new scene. On failure the message appears in the inline label and the button is
 * enabled again. initialize restores the checkbox and the saved email, so both come from the last
 * successful login.
 */
package sn.quincaillerie.quincaillerie_desktop.controller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.service.AuthService;
import sn.quincaillerie.quincaillerie_desktop.utils.NotificationUtil;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

/**
 * Login screen: checks the credentials with the server, opens the session, then replaces this
 * view in the same window with the dashboard, or with the cashier view for an employee.
 */
public class LoginController {

    @FXML private TextField emailField;
    @FXML private PasswordField passwordField;
    @FXML private CheckBox rememberMeCheckBox;
    @FXML private Button loginButton;
    @FXML private Label errorLabel;

    @FXML
    public void initialize() {
        // The error label stays hidden until the first error is shown.
        errorLabel.setVisible(false);
        rememberMeCheckBox.setSelected(SessionManager.isRememberMeEnabled());
        String savedEmail = SessionManager.getSavedEmail();
        if (savedEmail != null) {
            emailField.setText(savedEmail);
        }
    }

    @FXML
    private void handleLogin() {
        String email = emailField.getText().trim();
        String password = passwordField.getText();
        // Only the email is trimmed, so a password made of spaces passes this check.
        if (email.isEmpty() || password.isEmpty()) {
            showError("Veuillez saisir votre e-mail et votre mot de passe.");
            return;
        }
        // Disabling the button stops a second login thread from starting while this one runs.
        // After a success it is never enabled again, because the scene is replaced.
        loginButton.setDisable(true);
        errorLabel.setVisible(false);
        // The network call runs on its own thread so it does not block the FX application thread.
        new Thread(() -> {
            try {
                JsonObject session = AuthService.login(email, password);
                Platform.runLater(() -> {
                    // Each value goes through text(), so a key the server leaves out becomes null
                    // instead of causing an error.
                    SessionManager.initSession(text(session, "token"), text(session, "refreshToken"),
                            text(session, "userId"), text(session, "role"), text(session, "userName"),
                            text(session, "email"), text(session, "shopId"), text(session, "shopName"),
                            text(session, "shopEmail"), text(session, "shopAddress"));
                    // The email is saved or cleared only after a successful login, so a failed
                    // attempt leaves the remembered email unchanged.
                    if (rememberMeCheckBox.isSelected()) {
                        SessionManager.saveEmail(email);
                    } else {
                        SessionManager.clearSavedEmail();
                    }
                    openHome();
                });
            } catch (IOException e) {
                Platform.runLater(() -> {
                    showError(e.getMessage());
                    loginButton.setDisable(false);
                });
            }
        }).start();
    }

    /** The cashier view for an employee, the dashboard for every other role. */
    private void openHome() {
        // The role stored by initSession just before decides which layout loads.
        boolean employee = SessionManager.isEmployee();
        try {
            Parent root = FXMLLoader.load(getClass().getResource(employee ? "/fxml/cashier.fxml" : "/fxml/dashboard.fxml"));
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
            // The login window itself gets the new scene, so no second window opens.
            Stage stage = (Stage) emailField.getScene().getWindow();
            stage.setScene(scene);
            stage.setTitle(employee ? "Qstore - Caisse" : "Qstore - Tableau de bord");
            // The window is centred again because the new layout can have another size.
            stage.centerOnScreen();
        } catch (IOException e) {
            e.printStackTrace();
            NotificationUtil.showError("Erreur de chargement", "Impossible d'ouvrir l'écran d'accueil: " + e.getMessage());
            // Enabling the button again lets the user retry after the layout fails to load.
            loginButton.setDisable(false);
        }
    }

    @FXML
    private void handleForgotPassword() {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/forgot-password.fxml"));
            Stage dialog = new Stage();
            dialog.setTitle("Mot de passe oublié");
            // With a WINDOW_MODAL owner, the login window ignores input while the dialog is open.
            // show() returns at once.
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.initOwner(emailField.getScene().getWindow());
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
            dialog.setScene(scene);
            dialog.show();
        } catch (IOException e) {
            e.printStackTrace();
            NotificationUtil.showError("Erreur de chargement", "Impossible d'ouvrir la réinitialisation: " + e.getMessage());
        }
    }

    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
    }

    /**
     * An absent key or a JSON null gives null. A number is returned as its text, so 42 becomes
     * "42".
     */
    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
