package sn.quincaillerie.quincaillerie_desktop.model;

import java.util.List;

/**
 * Corps d'erreur de l'API: {"status": 400, "message": "…", "errors": ["…"]}.
 */
public class ErrorResponse {

    private int status;
    private String message;
    private List<String> errors;

    /** Le premier détail de errors, sinon le message général. */
    public String getFirstErrorMessage() {
        // An empty errors list counts as absent. The result is null when message is missing too.
        return errors != null && !errors.isEmpty() ? errors.get(0) : message;
    }
}
