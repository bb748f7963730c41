/*
 * A plain mutable holder whose getters return exactly what the setters stored, or null when never
 * set. MelreDorPay reads only getProductId, passing it to the charge.
 */
package com.melredor.sdk;

/**
 * What the game pays for: its product id, its own order id and an extension string (JSON with a
 * "productId" for the channel, or free text).
 */
public class MLPayParams {

    private String productId;
    private String orderID;
    private String extension;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
