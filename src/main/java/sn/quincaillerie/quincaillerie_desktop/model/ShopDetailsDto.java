/*
 * The constructor sets the six text fields, while latitude and longitude stay null until their
 * setters are called. logoUrl is stored but has no getter here.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

/**
 * Profil de la boutique; la position GPS est facultative (null quand elle n'est pas connue).
 */
public class ShopDetailsDto {

    private String name;
    private String address;
    private String phone;
    private String email;
    private String taxNumber;
    private String logoUrl;
    /**
     * Boxed Doubles let null mean "position unknown", which keeps 0.0 free as a real coordinate.
     */
    private Double latitude;
    private Double longitude;

    /**
     * The position is set apart from the constructor, so a profile can be built before its
     * coordinates are known.
     */
    public ShopDetailsDto(String name, String address, String phone, String email, String taxNumber, String logoUrl) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.taxNumber = taxNumber;
        this.logoUrl = logoUrl;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getTaxNumber() { return taxNumber; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
}
