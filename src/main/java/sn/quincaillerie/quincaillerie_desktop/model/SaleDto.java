package sn.quincaillerie.quincaillerie_desktop.model;

import java.util.UUID;

/**
 * DTO pour les données de vente
 */
public class SaleDto {
    /**
     * Each instance gets a fresh random id, so two DTOs for the same sale never share one and the
     * id cannot be compared across loads.
     */
    private UUID id = UUID.randomUUID(); // ID unique de la vente
    private String orderNumber; // Numéro de la commande ou de la facture
    private String customerName; // Nom du client
    /**
     * Stored and exposed but not read when building a Sale.
     */
    private String itemsDescription; // Description concise des articles
    private double amount;
    private String paymentMethod;
    private String saleDateString;

    // Constructeur
    public SaleDto(String orderNumber, String customerName, String itemsDescription, double amount, String paymentMethod, String saleDateString) {
        this.orderNumber = orderNumber;
        this.customerName = customerName;
        this.itemsDescription = itemsDescription;
        this.amount = amount;
        this.paymentMethod = paymentMethod;
        this.saleDateString = saleDateString;
    }

    // Getters
    public UUID getId() {
        return id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getItemsDescription() {
        return itemsDescription;
    }

    public double getAmount() {
        return amount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getSaleDateString() {
        return saleDateString;
    }

}
