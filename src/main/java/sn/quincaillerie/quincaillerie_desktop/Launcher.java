package sn.quincaillerie.quincaillerie_desktop;

/**
 * Launcher class that doesn't extend JavaFX Application class.
 */
public class Launcher {
    /**
     * Entry point that delegates to HelloApplication without itself extending the JavaFX
     * Application class.
     */
    public static void main(String[] args) {
        HelloApplication.main(args);
    }
}
