package sn.quincaillerie.quincaillerie_desktop.utils;

import java.awt.Desktop;
import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Opens a file in the system's default viewer. Callers run on the JavaFX thread, where AWT's
 * Desktop hangs on Linux (its GTK calls meet JavaFX's GTK loop), so Linux and macOS go through
 * their own opener command.
 */
public final class ExternalFileOpener {

    private ExternalFileOpener() {
    }

    /**
     * @return true when the viewer was started, false when the system has none or refused.
     */
    public static boolean open(File file) {
        // A null or missing file returns false before any opener process is started.
        if (file == null || !file.exists()) {
            return false;
        }
        // An absent os.name becomes "", which matches neither "win" nor "mac", so unknown systems
        // take the xdg-open path.
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                // Desktop can be missing or lack OPEN; either case counts as no viewer.
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    return false;
                }
                Desktop.getDesktop().open(file);
                return true;
            }
            // Output is merged and discarded so the opener can never block on a full pipe.
            Process opener = new ProcessBuilder(os.contains("mac") ? "open" : "xdg-open", file.getAbsolutePath())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // The opener either hands the file over and ends, or fails fast when no viewer is set;
            // one still running after the wait is showing the file itself.
            return !opener.waitFor(3, TimeUnit.SECONDS) || opener.exitValue() == 0;
        } catch (Exception e) {
            // A missing open or xdg-open command ends up here as false.
            return false;
        }
    }
}
