/*
 * Holds sixteen strings for one bid, set once by the positional constructor; no setters exist, so
 * they never change. Nothing is parsed or checked: amounts, statuses and dates stay as the
 * caller's text, and null stays null.
 */
package com.dorrolix.driver.Model;

/**
 * A transporter's bid on a consignment; date is its created or expected delivery date, as the caller passes it.
 */
public class Bid {

    private String id;
    private String consignmentId;
    private String transporterId;
    private String bidAmount;
    private String description;
    private String photo1;
    private String photo2;
    private String photo3;
    private String driverId;
    private String expectedDeliveryDays;
    /**
     * status and expectedDeliveryDays are kept as text, so any numeric use needs parsing by the
     * reader.
     */
    private String status;
    private String date;
    /**
     * Three delivery photo addresses, each possibly null or empty, kept apart from the bid's own
     * photo1 to photo3.
     */
    private String deliveryImg1;
    private String deliveryImg2;
    private String deliveryImg3;
    private String companyName;

    /**
     * All parameters are Strings, so swapping two arguments still compiles; only matching this
     * order to the field list keeps the values in their places.
     */
    public Bid(String id, String consignmentId, String transporterId, String bidAmount, String description, String photo1, String photo2, String photo3, String driverId, String expectedDeliveryDays, String status, String date, String deliveryImg1, String deliveryImg2, String deliveryImg3, String companyName) {
        this.id = id;
        this.consignmentId = consignmentId;
        this.transporterId = transporterId;
        this.bidAmount = bidAmount;
        this.description = description;
        this.photo1 = photo1;
        this.photo2 = photo2;
        this.photo3 = photo3;
        this.driverId = driverId;
        this.expectedDeliveryDays = expectedDeliveryDays;
        this.status = status;
        this.date = date;
        this.deliveryImg1 = deliveryImg1;
        this.deliveryImg2 = deliveryImg2;
        this.deliveryImg3 = deliveryImg3;
        this.companyName = companyName;
    }

    public String getId() {
        return id;
    }

    public String getTransporterId() {
        return transporterId;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getDeliveryImg1() {
        return deliveryImg1;
    }

    public String getDeliveryImg2() {
        return deliveryImg2;
    }

    public String getDeliveryImg3() {
        return deliveryImg3;
    }

    public String getCompanyName() {
        return companyName;
    }
}
