package sn.quincaillerie.quincaillerie_desktop.model;

import java.util.UUID;

/**
 * Facture enregistrée, telle que renvoyée par l'API: les champs de InvoiceRequest, plus l'id.
 */
public class InvoiceResponse extends InvoiceRequest {

    /**
     * Assigned by the server; with no setter, only deserialization fills it.
     */
    private UUID id;

    public UUID getId() { return id; }
}
