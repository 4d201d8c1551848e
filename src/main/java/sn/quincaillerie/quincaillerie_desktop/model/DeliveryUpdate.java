package sn.quincaillerie.quincaillerie_desktop.model;

import java.time.LocalDateTime;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Position et statut d'un livreur, reçus par STOMP sur /topic/delivery-updates/{shopId}. Le
 * convertisseur Jackson du client STOMP n'a pas de module java.time: timestamp est lu comme texte
 * ISO ("2026-12-12T09:30:00") puis converti ici.
 */
public class DeliveryUpdate {

    private String orderNumber;
    private String message;
    private String driverName;
    private String deliveryStatus;
    /**
     * Boxed, so a payload without a position leaves null instead of 0.0.
     */
    private Double driverLatitude;
    private Double driverLongitude;
    private LocalDateTime timestamp;

    public String getOrderNumber() { return orderNumber; }
    public String getMessage() { return message; }
    public String getDriverName() { return driverName; }
    public String getDeliveryStatus() { return deliveryStatus; }
    public Double getDriverLatitude() { return driverLatitude; }
    public Double getDriverLongitude() { return driverLongitude; }

    public LocalDateTime getTimestamp() { return timestamp; }

    /**
     * The annotation makes Jackson set timestamp through this String setter.
     */
    @JsonProperty("timestamp")
    public void setTimestamp(String timestamp) {
        // Null or blank text leaves no timestamp; other text not in ISO local form throws
        // DateTimeParseException, and the message fails to convert.
        this.timestamp = timestamp == null || timestamp.isBlank() ? null : LocalDateTime.parse(timestamp);
    }
}
