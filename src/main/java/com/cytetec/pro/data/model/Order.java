/*
 * Carries one order's fields through getters and setters, with no other logic. The no-argument
 * constructor leaves status null, and the other constructor sets it. Both constructors give the
 * order a new random id. orderId starts empty and is a separate field from id. The money values
 * bonus and price are text, while deliveryCost is a double.
 */
package com.cytetec.pro.data.model;

import java.util.UUID;

/**
 * An order being prepared or placed. A Java bean because callers use both setX(..) and property
 * syntax on it.
 */
public class Order {
    /**
     * A fresh random UUID for each instance, so two orders built the same way still have different
     * ids until setId replaces one.
     */
    private String id = UUID.randomUUID().toString();
    private String tariffId = "";
    private String status;
    private String comment = "";
    private String orderTime = "";
    /**
     * Null unless set, unlike orderTime, which starts as an empty string.
     */
    private String orderTimeInterval;
    private String orderType;
    private Passenger passenger;
    private String promo;
    private String providerAddressId;
    private String deliveryType;
    /**
     * A primitive, so it reads 0.0 when never set and cannot be null.
     */
    private double deliveryCost;
    /**
     * Starts as the text "0", like the amounts in Profile.
     */
    private String bonus = "0";
    private String orderId = "";
    private String orderNumber;
    private String price;

    /**
     * Gson uses a no-argument constructor when one exists, so an Order read from a response keeps
     * these field defaults for every key the JSON lacks, including a fresh id.
     */
    public Order() {
    }

    /** The argument is the status, e.g. "temp" for the order the user is preparing. */
    public Order(String status) {
        this.status = status;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTariffId() { return tariffId; }
    public void setTariffId(String tariffId) { this.tariffId = tariffId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getOrderTime() { return orderTime; }
    public void setOrderTime(String orderTime) { this.orderTime = orderTime; }
    public String getOrderTimeInterval() { return orderTimeInterval; }
    public void setOrderTimeInterval(String orderTimeInterval) { this.orderTimeInterval = orderTimeInterval; }
    public String getOrderType() { return orderType; }
    public void setOrderType(String orderType) { this.orderType = orderType; }
    public Passenger getPassenger() { return passenger; }
    public void setPassenger(Passenger passenger) { this.passenger = passenger; }
    public String getPromo() { return promo; }
    public void setPromo(String promo) { this.promo = promo; }
    public String getProviderAddressId() { return providerAddressId; }
    public void setProviderAddressId(String providerAddressId) { this.providerAddressId = providerAddressId; }
    public String getDeliveryType() { return deliveryType; }
    public void setDeliveryType(String deliveryType) { this.deliveryType = deliveryType; }
    public double getDeliveryCost() { return deliveryCost; }
    public void setDeliveryCost(double deliveryCost) { this.deliveryCost = deliveryCost; }
    public String getBonus() { return bonus; }
    public void setBonus(String bonus) { this.bonus = bonus; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
}
