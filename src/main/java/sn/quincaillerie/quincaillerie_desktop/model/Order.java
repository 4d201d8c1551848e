/*
 * Holds one order as JavaFX properties. Gson @SerializedName annotations give the JSON key for
 * most fields, such as order_number or total_amount; status has none, so its field name is used.
 * The three shorter constructors let callers omit the order id, the product summary or both. Each
 * delegates to the nine-argument one, passing null for a missing id and an empty string for
 * missing products. Only orderId, status and products have setters.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import com.google.gson.annotations.SerializedName;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modèle JavaFX pour les commandes
 */
public class Order {
    @SerializedName("orderId")
    private final StringProperty orderId;
    @SerializedName("order_number")
    private final StringProperty orderNumber;
    @SerializedName("customer_name")
    private final StringProperty customer;
    @SerializedName("customer_phone")
    private final StringProperty phone;
    @SerializedName("delivery_address")
    private final StringProperty address;
    @SerializedName("total_amount")
    private final DoubleProperty amount;
    private final StringProperty status;
    @SerializedName("created_at")
    private final StringProperty date;
    @SerializedName("itemSummary")
    private final StringProperty products; // Liste des produits commandés

    // Constructeur avec orderId
    public Order(String orderId, String orderNumber, String customer, String phone, String address,
                 double amount, String status, String date) {
        // Passing "" keeps products non-null, so getProducts returns an empty string rather than
        // null for orders built without a summary.
        this(orderId, orderNumber, customer, phone, address, amount, status, date, "");
    }

    // Constructeur sans orderId
    public Order(String orderNumber, String customer, String phone, String address,
                 double amount, String status, String date) {
        // The null id is stored inside a real property, so getOrderId returns null and setOrderId
        // can fill it in later.
        this(null, orderNumber, customer, phone, address, amount, status, date, "");
    }

    // Constructeur complet avec orderId et produits
    public Order(String orderId, String orderNumber, String customer, String phone, String address,
                 double amount, String status, String date, String products) {
        // Every field gets its own property here, which is why the accessors can call get and set
        // without null checks.
        this.orderId = new SimpleStringProperty(orderId);
        this.orderNumber = new SimpleStringProperty(orderNumber);
        this.customer = new SimpleStringProperty(customer);
        this.phone = new SimpleStringProperty(phone);
        this.address = new SimpleStringProperty(address);
        this.amount = new SimpleDoubleProperty(amount);
        this.status = new SimpleStringProperty(status);
        this.date = new SimpleStringProperty(date);
        this.products = new SimpleStringProperty(products);
    }

    // Constructeur sans orderId mais avec produits
    public Order(String orderNumber, String customer, String phone, String address,
                 double amount, String status, String date, String products) {
        // Both eight-argument constructors exist side by side; the position of the double decides
        // which one runs. Five strings before amount selects the one taking orderId, while four
        // strings before it selects this one, which ends with products.
        this(null, orderNumber, customer, phone, address, amount, status, date, products);
    }

    // Getters standard
    public String getOrderId() {
        return orderId != null ? orderId.get() : null;
    }

    public void setOrderId(String orderId) {
        // Writes into the existing property, so listeners or bindings on it see the new id.
        this.orderId.set(orderId);
    }

    public String getOrderNumber() {
        return orderNumber.get();
    }

    public String getCustomer() {
        return customer.get();
    }

    public String getPhone() {
        return phone.get();
    }

    public String getAddress() {
        return address.get();
    }

    public double getAmount() {
        return amount.get();
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public String getDate() {
        return date.get();
    }

    public String getProducts() {
        return products.get();
    }

    public void setProducts(String products) {
        this.products.set(products);
    }
}
