package sn.quincaillerie.quincaillerie_desktop.model;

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
}
