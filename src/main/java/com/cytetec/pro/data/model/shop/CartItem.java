/*
 * Holds one cart line, whose key is built from its tariff, product and type unless a key is set. A
 * new line is one piece, of type "0", priced at "0" and selected by the user. The section flag can
 * be null, true or false.
 */
package com.cytetec.pro.data.model.shop;

/**
 * One cart line. A Java bean because callers use both setX(..) and property syntax on it.
 */
public class CartItem {
    /**
     * Null until setId is called; while it is null, getId builds the key from the current field
     * values.
     */
    private String id;
    private String productId = "";
    private String providerId;
    private String sectionId = "";
    private String tariffId = "";
    private String productName;
    /**
     * Starts at "0", so a line whose type is never set still gets a three-part key.
     */
    private String typeId = "0";
    private String typeName;
    private String price = "0";
    private String priceWithDiscount;
    /**
     * Starts at 1, so a new line counts one piece.
     */
    private int quantity = 1;
    private int sort;
    private boolean selectedByUser = true;
    private Boolean sectionInitialized;

    public CartItem() {
    }

    /** Lines are stored per product and type, so the same product in two types stays apart. */
    public String getId() { return id != null ? id : tariffId + ":" + productId + ":" + typeId; }
    public void setId(String id) { this.id = id; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProviderId() { return providerId; }
    public void setProviderId(String providerId) { this.providerId = providerId; }
    public String getSectionId() { return sectionId; }
    public void setSectionId(String sectionId) { this.sectionId = sectionId; }
    public String getTariffId() { return tariffId; }
    public void setTariffId(String tariffId) { this.tariffId = tariffId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getTypeId() { return typeId; }
    public void setTypeId(String typeId) { this.typeId = typeId; }
    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getPriceWithDiscount() { return priceWithDiscount; }
    public void setPriceWithDiscount(String priceWithDiscount) { this.priceWithDiscount = priceWithDiscount; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public int getSort() { return sort; }
    public void setSort(int sort) { this.sort = sort; }
    public boolean getSelectedByUser() { return selectedByUser; }
    public void setSelectedByUser(boolean selectedByUser) { this.selectedByUser = selectedByUser; }
    /**
     * Returns the boxed Boolean, which is null until set; unboxing it in a Java condition then
     * throws NullPointerException.
     */
    public Boolean isSectionInitialized() { return sectionInitialized; }
    public void setSectionInitialized(Boolean sectionInitialized) { this.sectionInitialized = sectionInitialized; }
}
