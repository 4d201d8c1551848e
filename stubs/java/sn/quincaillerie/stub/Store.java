/*
 * STAND-IN for the real Qstore backend, which this project does not have: the in-memory data of
 * the stub server, seeded from stub-seed.json. Not part of the desktop program.
 */
package sn.quincaillerie.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The stub's whole state; public fields, read and written under the Store's lock. */
public class Store {

    public static class Shop {
        public String id, name, address, phone, email, taxNumber, logoUrl;
        public Double latitude, longitude;
    }

    public static class User {
        public String id, name, email, password, role, shopId;
    }

    public static class Product {
        public String id, name, barcode, categoryName, imageUrl, lastMovement, status;
        public double price;
        public int quantity, minStockAlert, soldCount;
    }

    public static class Item {
        public String productId, productName, imageUrl;
        public int quantity;
        public double unitPrice, totalPrice;
    }

    public static class Invoice {
        public String id, invoiceNumber, customerName, customerPhone, saleDateTime, paymentMethod, loanDueDate;
        public double subTotalAmount, serviceFeeAmount, commissionAmount, grandTotalAmount, initialPaymentAmount;
        public Boolean isOnlineOrder;
        public boolean loan;
        public List<Item> items;
    }

    public static class Order {
        public String orderId, orderNumber, customerId, customerName, customerPhone, deliveryAddress, status, createdAt;
        public double totalAmount;
        public List<Item> items;
    }

    public static class Delivery {
        public String id, orderId, reference, customerName, customerAddress, driverName, status, scheduledTime, deliveredAt;
        public Double latitude, longitude;
    }

    public static class Message {
        public String id, orderId, senderId, receiverId, content, type, sentAt;
    }

    public Shop shop;
    public List<User> users = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Invoice> invoices = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Delivery> deliveries = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();

    /** token → user id; one-time password codes by email. Not seeded. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, String> otpCodes = new ConcurrentHashMap<>();

    /** A fresh store holding the seed file's data, with order totals worked out. */
    public static Store seeded() {
        try (InputStream seed = Store.class.getResourceAsStream("/stub-seed.json")) {
            Store store = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(seed, Store.class);
            for (Order order : store.orders) {
                order.totalAmount = 0;
                for (Item item : order.items) {
                    item.totalPrice = item.unitPrice * item.quantity;
                    order.totalAmount += item.totalPrice;
                }
            }
            return store;
        } catch (IOException e) {
            throw new IllegalStateException("stub-seed.json illisible", e);
        }
    }
}
