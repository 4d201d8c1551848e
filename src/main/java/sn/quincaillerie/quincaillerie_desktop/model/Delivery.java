/*
 * Wraps a DeliveryDto in JavaFX properties so each value can be bound or observed, and fills
 * display defaults when it is built. The id becomes text and a missing driver becomes "Non
 * assigné". The scheduled time is kept twice: as a formatted string and as the raw LocalDateTime.
 * Every property is created once in the constructor, and only getters and property accessors are
 * exposed.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modèle JavaFX pour afficher une livraison
 */
public class Delivery {

    private final StringProperty id;
    private final StringProperty reference;
    private final StringProperty customerName;
    private final StringProperty customerAddress;
    private final StringProperty driverName;
    private final StringProperty status;
    private final StringProperty scheduledTime;  // Affichage formaté "25/12/2024 14:30"
    private final ObjectProperty<LocalDateTime> rawScheduledTime;  // Date brute

    public Delivery(DeliveryDto dto) {
        // The id is converted with toString, so a null id gives a property holding null rather
        // than the text "null".
        this.id = new SimpleStringProperty(dto.getId() != null ? dto.getId().toString() : null);
        this.reference = new SimpleStringProperty(dto.getReference());
        this.customerName = new SimpleStringProperty(dto.getCustomerName());
        this.customerAddress = new SimpleStringProperty(dto.getCustomerAddress());
        // Only a null driver name is replaced; an empty string is kept as it is.
        this.driverName = new SimpleStringProperty(dto.getDriverName() != null ? dto.getDriverName() : "Non assigné");
        this.status = new SimpleStringProperty(dto.getStatus());
        // The raw value may be null. It is set independently of the text below, so a later change
        // to this property does not refresh scheduledTime.
        this.rawScheduledTime = new SimpleObjectProperty<>(dto.getScheduledTime());
        
        // Formater la date pour l'affichage
        if (dto.getScheduledTime() != null) {
            // The pattern zero-pads day, month, hour and minute: 2025-03-07T09:05 gives
            // "07/03/2025 09:05".
            this.scheduledTime = new SimpleStringProperty(
                dto.getScheduledTime().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
            );
        } else {
            this.scheduledTime = new SimpleStringProperty("N/A");
        }
    }

    // Getters et propriétés
    public StringProperty idProperty() { return id; }
    public String getId() { return id.get(); }

    public StringProperty referenceProperty() { return reference; }
    public String getReference() { return reference.get(); }

    public StringProperty customerNameProperty() { return customerName; }
    public String getCustomerName() { return customerName.get(); }

    public StringProperty customerAddressProperty() { return customerAddress; }
    public String getCustomerAddress() { return customerAddress.get(); }

    public StringProperty driverNameProperty() { return driverName; }
    public String getDriverName() { return driverName.get(); }

    public StringProperty statusProperty() { return status; }
    public String getStatus() { return status.get(); }

    public StringProperty scheduledTimeProperty() { return scheduledTime; }
    public String getScheduledTime() { return scheduledTime.get(); }

    public ObjectProperty<LocalDateTime> rawScheduledTimeProperty() { return rawScheduledTime; }
    public LocalDateTime getRawScheduledTime() { return rawScheduledTime.get(); }
}
