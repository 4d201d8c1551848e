package sn.quincaillerie.quincaillerie_desktop.model;

import java.util.Objects;

/**
 * Produit du magasin tel que renvoyé par l'API (Gson). status et soldCount sont calculés par le
 * serveur; lastMovement est la date "dd/MM/yyyy HH:mm" du dernier ajustement.
 */
public class Product {

    private String id;
    private String name;
    private String categoryName;
    private double price;
    private int quantity;
    private int minStockAlert;
    private String status;
    private String imageUrl;
    private String lastMovement;
    /**
     * Stays 0 when the answer omits it.
     */
    private int soldCount;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCategoryName() { return categoryName; }
    public double getPrice() { return price; }
    public int getQuantity() { return quantity; }
    public int getMinStockAlert() { return minStockAlert; }
    public String getStatus() { return status; }
    public String getImageUrl() { return imageUrl; }

    public String getLastMovement() { return lastMovement; }
    public void setLastMovement(String lastMovement) { this.lastMovement = lastMovement; }

    public int getSoldCount() { return soldCount; }
    public void setSoldCount(int soldCount) { this.soldCount = soldCount; }

    /** Two instances of the same stored product are equal, so lists loaded apart can match. */
    @Override
    public boolean equals(Object other) {
        // Only id counts, so name, price or stock may differ. Two products both without an id are
        // equal.
        return other instanceof Product product && Objects.equals(id, product.id);
    }

    @Override
    public int hashCode() { return Objects.hashCode(id); }
}
