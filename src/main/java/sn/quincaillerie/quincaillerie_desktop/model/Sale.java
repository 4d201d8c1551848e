/*
 * Represents one sale for display, built from either a short SaleDto or a full InvoiceResponse.
 * Display values live in JavaFX properties, while phone, subtotal, service fee, commission and raw
 * sale time are plain fields. The SaleDto constructor has no line items or breakdown, so it leaves
 * items null, the three amounts at 0.0 and the phone and time null. Code reading a Sale must
 * handle both shapes.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import sn.quincaillerie.quincaillerie_desktop.utils.InvoiceGenerator;

/**
 * Modèle JavaFX pour les ventes,
 * avec les informations complètes de la facture
 */
public class Sale {
    // Propriétés essentielles pour l'affichage
    private final StringProperty orderId;
    private final StringProperty invoiceNumber;
    private final StringProperty customer;
    private List<InvoiceGenerator.InvoiceItem> items; // Liste des articles de la vente
    private final DoubleProperty amount;
    private final StringProperty paymentMethod;
    private final StringProperty dateString;

    // Propriétés supplémentaires pour l'impression de factures
    private String customerPhone;
    private double subTotal;
    private double serviceFee;
    private double commission;
    private LocalDateTime saleDateTime;


    // Constructeur simple
    public Sale(SaleDto dto) {
        // SaleDto assigns a random UUID to each instance, so this id is never null here. It also
        // differs for every SaleDto, even ones with the same order number.
        this.orderId = new SimpleStringProperty(dto.getId() != null ? dto.getId().toString() : null);
        this.invoiceNumber = new SimpleStringProperty(dto.getOrderNumber());
        this.customer = new SimpleStringProperty(dto.getCustomerName());
        // getItems therefore returns null, not an empty list, for sales built from a SaleDto.
        this.items = null; // Pas de détails disponibles depuis la DTO simple
        this.amount = new SimpleDoubleProperty(dto.getAmount());
        this.paymentMethod = new SimpleStringProperty(dto.getPaymentMethod());
        // The date text is taken as already formatted, and saleDateTime stays null, so getDate
        // returns null for these sales.
        this.dateString = new SimpleStringProperty(dto.getSaleDateString());

        // Valeurs par défaut pour les données supplémentaires
        this.customerPhone = null;
        this.subTotal = 0.0;
        this.serviceFee = 0.0;
        this.commission = 0.0;
        this.saleDateTime = null;
    }

    // Constructeur complet à partir d'une facture
    public Sale(InvoiceResponse invoiceResponse) {
        this.orderId = new SimpleStringProperty(invoiceResponse.getId() != null ? invoiceResponse.getId().toString() : null);
        this.invoiceNumber = new SimpleStringProperty(invoiceResponse.getInvoiceNumber());
        // Both a null name and an empty name fall back to "Client Anonyme"; a name made only of
        // spaces is kept.
        this.customer = new SimpleStringProperty(invoiceResponse.getCustomerName() != null
                && !invoiceResponse.getCustomerName().isEmpty() ? invoiceResponse.getCustomerName() : "Client Anonyme");
        // Each invoice item is copied into an InvoiceGenerator.InvoiceItem from its product name,
        // quantity and unit price. The item list must be non-null, since streaming a null list
        // throws NullPointerException.
        this.items = invoiceResponse.getItems().stream()
                .map(item -> new InvoiceGenerator.InvoiceItem(item.getProductName(), item.getQuantity(),
                        item.getUnitPrice()))
                .collect(Collectors.toList());
        // amount is the grand total. subTotal, serviceFee and commission are copied separately
        // below and are not summed here.
        this.amount = new SimpleDoubleProperty(invoiceResponse.getGrandTotalAmount());
        this.paymentMethod = new SimpleStringProperty(invoiceResponse.getPaymentMethod());
        // 2025-03-07T09:05 gives "07/03/2025 09:05"; a null sale time leaves the text null rather
        // than a placeholder.
        this.dateString = new SimpleStringProperty(invoiceResponse.getSaleDateTime() != null
                ? invoiceResponse.getSaleDateTime().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) : null);

        this.customerPhone = invoiceResponse.getCustomerPhone();
        this.subTotal = invoiceResponse.getSubTotalAmount();
        this.serviceFee = invoiceResponse.getServiceFeeAmount();
        this.commission = invoiceResponse.getCommissionAmount();
        this.saleDateTime = invoiceResponse.getSaleDateTime();
    }

    // Getters et propriétés

    public StringProperty orderIdProperty() {
        return orderId;
    }

    public String getOrderId() {
        return orderId.get();
    }

    public StringProperty invoiceNumberProperty() {
        return invoiceNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber.get();
    }

    public StringProperty customerProperty() {
        return customer;
    }

    public String getCustomer() {
        return customer.get();
    }

    public List<InvoiceGenerator.InvoiceItem> getItems() {
        return items;
    }

    public DoubleProperty amountProperty() {
        return amount;
    }

    public double getAmount() {
        return amount.get();
    }

    public StringProperty paymentMethodProperty() {
        return paymentMethod;
    }

    public String getPaymentMethod() {
        return paymentMethod.get();
    }

    public StringProperty dateStringProperty() {
        return dateString;
    }

    public String getDateString() {
        return dateString.get();
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public double getCommission() {
        return commission;
    }

    /**
     * Returns the raw LocalDateTime, unlike getDateString, which returns the formatted text.
     */
    public LocalDateTime getDate() {
        return saleDateTime;
    }
}
