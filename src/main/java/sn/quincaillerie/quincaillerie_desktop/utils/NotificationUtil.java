/*
 * Shows user notices as non-modal alerts that do not block the caller. Each public method only
 * picks the alert type; showSuccess and showInfo both produce an INFORMATION alert. The title
 * serves as both window title and header.
 */
package sn.quincaillerie.quincaillerie_desktop.utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

/**
 * Static helpers for user notices. Each notice is a non-modal alert shown without waiting, on the
 * JavaFX thread whatever thread calls it.
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    public static void showError(String title, String message) {
        show(Alert.AlertType.ERROR, title, message);
    }

    public static void showWarning(String title, String message) {
        show(Alert.AlertType.WARNING, title, message);
    }

    public static void showInfo(String title, String message) {
        show(Alert.AlertType.INFORMATION, title, message);
    }

    public static void showSuccess(String title, String message) {
        show(Alert.AlertType.INFORMATION, title, message);
    }

    private static void show(Alert.AlertType type, String title, String message) {
        Runnable showAlert = () -> {
            Alert alert = new Alert(type);
            alert.initModality(Modality.NONE);
            alert.setTitle(title);
            alert.setHeaderText(title);
            alert.setContentText(message);
            alert.show();
        };
        // JavaFX controls may only be created on the FX thread, so calls from other threads are
        // queued with runLater. Calls already on that thread show the alert at once.
        if (Platform.isFxApplicationThread()) {
            showAlert.run();
        } else {
            Platform.runLater(showAlert);
        }
    }
}
