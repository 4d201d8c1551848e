/*
 * Starts the desktop client by loading the login layout from the classpath, styling it with the
 * shared stylesheet and showing it in the primary stage, which LoginController later reuses for
 * the home screen.
 */
package sn.quincaillerie.quincaillerie_desktop;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import sn.quincaillerie.quincaillerie_desktop.utils.DialogUtil;

/**
 * The JavaFX application: opens the login view in the primary stage.
 */
public class HelloApplication extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        // The leading slash makes the path resolve from the classpath root, not from this class's
        // package.
        FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource("/fxml/login.fxml"));
        Scene scene = new Scene(loader.load());
        scene.getStylesheets().add(HelloApplication.class.getResource("/css/style.css").toExternalForm());
        stage.setTitle("Qstore - Connexion");
        stage.setScene(scene);
        // The stage is handed to DialogUtil before it is shown.
        DialogUtil.setPrimaryWindow(stage);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
