/*
 * Lets the user connect to the delivery notification WebSocket with a JWT token and see incoming
 * notifications as a list, newest first. Connecting runs on a single background thread, and once
 * the connection succeeds the controller subscribes to the logged-in user's notification queue.
 * Every UI change from the service callbacks or the worker thread goes through Platform.runLater.
 * The token field and the disconnect button are toggled together so that only one of them is
 * usable at a time. When the view's window stops showing, shutdown closes the connection and stops
 * the worker.
 */
package sn.quincaillerie.quincaillerie_desktop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import sn.quincaillerie.quincaillerie_desktop.model.NotificationMessage;
import sn.quincaillerie.quincaillerie_desktop.service.WebSocketClientService;
import sn.quincaillerie.quincaillerie_desktop.utils.SessionManager;

public class DeliveryTrackingController {

    @FXML private TextField jwtTokenField;
    @FXML private Button disconnectButton;
    @FXML private Label connectionStatusLabel;
    @FXML private ListView<String> notificationListView;

    private WebSocketClientService webSocketClientService;
    /**
     * A single thread means connect attempts run one after another, in the order they were
     * clicked, and never on the FX thread.
     */
    private ExecutorService executorService;

    @FXML
    public void initialize() {
        webSocketClientService = new WebSocketClientService();
        executorService = Executors.newSingleThreadExecutor();
        updateConnectionStatus(false);
        // Pré-remplir le token JWT de la session si disponible
        jwtTokenField.setText(SessionManager.getToken());
        // Once the view has left its window, or that window has closed, shutdown ends the worker
        // thread and the connection, so the program can exit and connections do not pile up.
        jwtTokenField.sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty)
                .addListener((obs, wasShowing, showing) -> {
                    // The chained flatMap yields null while the field has no scene or window, and
                    // Boolean.TRUE.equals treats that null as not showing.
                    if (!Boolean.TRUE.equals(showing)) {
                        shutdown();
                    }
                });
    }

    @FXML
    private void connectWebSocket() {
        String token = jwtTokenField.getText();
        // With a blank token nothing is submitted to the executor, and only the status label
        // reports the error.
        if (token == null || token.trim().isEmpty()) {
            Platform.runLater(() -> connectionStatusLabel.setText("Statut: Erreur - Token JWT manquant"));
            return;
        }

        executorService.submit(() -> {
            webSocketClientService.connect(
                token,
                sessionId -> Platform.runLater(() -> {
                    connectionStatusLabel.setText("Statut: Connecté (Session ID: " + sessionId + ")");
                    updateConnectionStatus(true);
                    subscribeToNotifications();
                }),
                error -> Platform.runLater(() -> {
                    connectionStatusLabel.setText("Statut: Échec de connexion - " + error.getMessage());
                    updateConnectionStatus(false);
                })
            );
        });
    }

    @FXML
    private void disconnectWebSocket() {
        webSocketClientService.disconnect();
        updateConnectionStatus(false);
        // The list is cleared so that notifications from the closed session do not stay on screen
        // after a later reconnect.
        Platform.runLater(() -> notificationListView.getItems().clear());
    }

    private void subscribeToNotifications() {

        String userId = SessionManager.getUserId();
        if (userId == null || userId.trim().isEmpty()) {
            Platform.runLater(() -> notificationListView.getItems().add("Erreur: ID utilisateur non disponible pour l'abonnement."));
            return;
        }

        // The topic is built from the session user ID; for example, user ID 42 gives
        // "/user/42/queue/notifications".
        String topic = "/user/" + userId + "/queue/notifications";
        webSocketClientService.subscribe(topic, NotificationMessage.class, message -> {
            Platform.runLater(() -> {
                String notificationText = String.format("[%s] %s: %s",
                        message.getType(), message.getTitle(), message.getMessage());
                notificationListView.getItems().add(0, notificationText); // Ajoute au début de la liste
            });
        });
    }

    /**
     * Both controls change inside runLater, so this can be called from any thread; while connected
     * the token cannot be edited, and disconnect is enabled only while connected.
     */
    private void updateConnectionStatus(boolean isConnected) {
        Platform.runLater(() -> {
            jwtTokenField.setDisable(isConnected);
            disconnectButton.setDisable(!isConnected);
        });
    }

    public void shutdown() {
        webSocketClientService.disconnect();
        // shutdownNow also interrupts a connect task that is still running and discards queued
        // ones.
        executorService.shutdownNow();
    }
}
