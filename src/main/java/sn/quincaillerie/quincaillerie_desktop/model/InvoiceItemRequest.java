/*
 * One invoice line whose values are fixed by the constructor, with no setters. totalPrice is
 * stored as passed rather than computed, so callers keep it consistent: 3 × 150.0 goes with 450.0.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import java.util.UUID;

/**
 * Une ligne de facture, envoyée avec InvoiceRequest et relue dans InvoiceResponse.
 */
public class InvoiceItemRequest {

    private UUID productId;
    private String productName;
    private int quantity;
    private double unitPrice;
    private double totalPrice;

    public InvoiceItemRequest(UUID productId, String productName, int quantity, double unitPrice, double totalPrice) {
        this.productId = productId;
        this.productName = productName;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.totalPrice = totalPrice;
    }

    public String getProductName() { return productName; }
    public int getQuantity() { return quantity; }
    public double getUnitPrice() { return unitPrice; }
}
