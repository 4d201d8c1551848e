package sn.quincaillerie.quincaillerie_desktop.utils;

import java.awt.Desktop;
import java.io.File;

/**
 * Opens a file in the system's default viewer.
 */
public final class ExternalFileOpener {

    private ExternalFileOpener() {
    }

    /**
     * @return true when the viewer was started, false when the system has none or refused.
     */
    public static boolean open(File file) {
        try {
            if (file == null || !file.exists() || !Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                return false;
            }
            Desktop.getDesktop().open(file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
