/*
 * Holds one delivery as Gson reads it from the API, matching fields by name, and has only getters.
 * scheduledTime needs a LocalDateTime adapter in the Gson that reads it, such as the ISO adapter
 * in ApiClient.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import java.time.LocalDateTime;

/**
 * Livraison telle que renvoyée par l'API (Gson); Delivery en fait le modèle d'affichage.
 */
public class DeliveryDto {

    private String id;
    private String reference;
    private String customerName;
    private String customerAddress;
    private String driverName;
    private String status;
    private LocalDateTime scheduledTime;

    public String getId() { return id; }
    public String getReference() { return reference; }
    public String getCustomerName() { return customerName; }
    public String getCustomerAddress() { return customerAddress; }
    public String getDriverName() { return driverName; }
    public String getStatus() { return status; }
    public LocalDateTime getScheduledTime() { return scheduledTime; }
}
