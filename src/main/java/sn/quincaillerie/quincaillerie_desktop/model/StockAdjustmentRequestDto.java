/*
 * Request body filled through setters and read by the JSON serializer, as it has no getters.
 * ProductService.cancelStockExits reuses such an object, switching EXIT to ENTRY while keeping its
 * quantity.
 */
package sn.quincaillerie.quincaillerie_desktop.model;

import java.util.UUID;

/**
 * Demande d'ajustement de stock: "ENTRY" ajoute la quantité, "EXIT" la retire.
 */
public class StockAdjustmentRequestDto {

    private UUID productId;
    private int quantity;
    private String adjustmentType;
    private String reason;
    private UUID shopId;

    public void setProductId(UUID productId) { this.productId = productId; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public void setAdjustmentType(String adjustmentType) { this.adjustmentType = adjustmentType; }
    public void setReason(String reason) { this.reason = reason; }
    public void setShopId(UUID shopId) { this.shopId = shopId; }
}
