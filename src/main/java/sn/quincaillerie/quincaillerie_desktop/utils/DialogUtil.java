package sn.quincaillerie.quincaillerie_desktop.utils;

import java.io.IOException;
import java.net.URL;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Static helpers for opening FXML views as application-modal dialogs. Stage creation and
 * showAndWait require the JavaFX application thread.
 */
public final class DialogUtil {

    // Référence optionnelle à la fenêtre principale
    private static Window primaryStage;

    private DialogUtil() {
    }

    public static void setPrimaryWindow(Window window) {
        primaryStage = window;
    }

    public static Window getPrimaryWindow() {
        return primaryStage;
    }

    /**
     * Ouvre une vue FXML dans une fenêtre modale.
     *
     * @param fxmlPath   chemin de la vue FXML (ex: "/views/pos/SaleView.fxml")
     * @param title      titre de la fenêtre
     * @param width      largeur (0 = taille par défaut de la scène)
     * @param height     hauteur (0 = taille par défaut de la scène)
     * @param stylesheet chemin CSS optionnel (null si aucun)
     * @return le Stage ouvert, ou null en cas d'erreur
     */
    public static Stage openModal(String fxmlPath, String title, double width, double height, String stylesheet) {
        try {
            // The path is resolved against this class. A leading "/" looks it up from the
            // classpath root.
            URL fxmlUrl = DialogUtil.class.getResource(fxmlPath);
            if (fxmlUrl == null) {
                // Errors are shown through runLater, so the notification appears after this call
                // returns. The caller gets null.
                Platform.runLater(() -> NotificationUtil.showError("Erreur", "Vue introuvable : " + fxmlPath));
                return null;
            }

            FXMLLoader loader = new FXMLLoader(fxmlUrl);
            Parent root = loader.load();

            Stage dialog = new Stage();
            dialog.setTitle(title);
            dialog.initModality(Modality.APPLICATION_MODAL);
            // initModality and initOwner are only allowed before the stage is first shown, which
            // is why they come here.
            dialog.initOwner(resolveOwner());
            dialog.initStyle(StageStyle.DECORATED);

            // Both sizes must be positive. For example, 800 by 0 falls back to the root's
            // preferred size.
            Scene scene = (width > 0 && height > 0)
                    ? new Scene(root, width, height)
                    : new Scene(root);

            if (stylesheet != null && !stylesheet.isEmpty()) {
                URL cssUrl = DialogUtil.class.getResource(stylesheet);
                // A missing stylesheet is ignored silently, unlike a missing view.
                if (cssUrl != null) {
                    scene.getStylesheets().add(cssUrl.toExternalForm());
                }
            }

            dialog.setScene(scene);
            dialog.setResizable(false);
            dialog.centerOnScreen();
            // Blocks until the dialog closes, so the returned Stage is already hidden.
            dialog.showAndWait();

            return dialog;
        } catch (IOException e) {
            e.printStackTrace();
            Platform.runLater(() ->
                    NotificationUtil.showError("Erreur", "Impossible d'ouvrir la fenêtre : " + e.getMessage()));
            return null;
        }
    }

    /**
     * Ouvre une vue FXML modale et retourne l'instance du contrôleur après fermeture.
     *
     * @param fxmlPath   chemin de la vue FXML
     * @param title      titre de la fenêtre
     * @param width      largeur (0 = taille par défaut)
     * @param height     hauteur (0 = taille par défaut)
     * @param stylesheet chemin CSS optionnel (null si aucun)
     * @param <T>        type du contrôleur
     * @return l'instance du contrôleur, ou null en cas d'erreur
     */
    public static <T> T openModalWithController(String fxmlPath, String title,
                                               double width, double height, String stylesheet) {
        // Delegates with no configuration step.
        return openModalWithController(fxmlPath, title, width, height, stylesheet, null);
    }

    /**
     * Ouvre une vue FXML modale avec configuration du contrôleur avant affichage.
     *
     * @param fxmlPath         chemin de la vue FXML
     * @param title            titre de la fenêtre
     * @param width            largeur (0 = taille par défaut)
     * @param height           hauteur (0 = taille par défaut)
     * @param stylesheet       chemin CSS optionnel (null si aucun)
     * @param controllerConfig Consumer appelé avec le contrôleur AVANT l'appel de showAndWait
     * @param <T>              type du contrôleur
     * @return l'instance du contrôleur après fermeture, ou null en cas d'erreur
     */
    public static <T> T openModalWithController(String fxmlPath, String title,
                                               double width, double height, String stylesheet,
                                               Consumer<T> controllerConfig) {
        try {
            URL fxmlUrl = DialogUtil.class.getResource(fxmlPath);
            if (fxmlUrl == null) {
                Platform.runLater(() -> NotificationUtil.showError("Erreur", "Vue introuvable : " + fxmlPath));
                return null;
            }

            FXMLLoader loader = new FXMLLoader(fxmlUrl);
            Parent root = loader.load();

            Stage dialog = new Stage();
            dialog.setTitle(title);
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(resolveOwner());

            Scene scene = (width > 0 && height > 0)
                    ? new Scene(root, width, height)
                    : new Scene(root);

            if (stylesheet != null && !stylesheet.isEmpty()) {
                URL cssUrl = DialogUtil.class.getResource(stylesheet);
                if (cssUrl != null) {
                    scene.getStylesheets().add(cssUrl.toExternalForm());
                }
            }

            dialog.setScene(scene);
            dialog.setResizable(false);

            // This runs after load(), so the controller's initialize has already run. It runs
            // before showAndWait because that call blocks until the dialog closes.
            if (controllerConfig != null) {
                // The cast to T is unchecked. A mismatched controller class only fails where the
                // value is used as T.
                T ctrl = loader.getController();
                controllerConfig.accept(ctrl);
            }

            dialog.centerOnScreen();
            dialog.showAndWait();

            // Returned after the dialog closes so the caller can read values set in it. This is
            // null if the FXML declares no controller.
            return loader.getController();
        } catch (IOException e) {
            e.printStackTrace();
            Platform.runLater(() ->
                    NotificationUtil.showError("Erreur", "Impossible d'ouvrir la fenêtre : " + e.getMessage()));
            return null;
        }
    }

    // ---------- Méthodes privées ----------

    /**
     * Résout la fenêtre propriétaire :
     * 1. La fenêtre actuellement affichée (autre que popup)
     * 2. La fenêtre principale sauvegardée via setPrimaryWindow()
     * 3. null si aucune n'est disponible
     */
    private static Window resolveOwner() {
        Window current = null;
        // The first showing non-popup window in getWindows order becomes the owner. That is not
        // necessarily the focused window.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !(w instanceof PopupWindow)) {
                current = w;
                break;
            }
        }
        // If neither window exists, the dialog is created without an owner.
        return current != null ? current : primaryStage;
    }
}
