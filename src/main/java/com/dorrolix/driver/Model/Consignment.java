/*
 * An immutable consignment record built by a positional seventeen-argument constructor, with
 * getters for every field. Values are stored exactly as passed: amounts, weights, dates, statuses
 * and coordinates are all strings, and no field is checked for null.
 */
package com.dorrolix.driver.Model;

import java.util.ArrayList;

/**
 * One of the driver's consignments, as My Consignments lists it.
 */
public class Consignment {

    private String id;
    private String carrierId;
    /**
     * lastLocation and finalLocation are text as passed; the coordinates below are separate
     * fields, and nothing keeps the two consistent.
     */
    private String lastLocation;
    private String finalLocation;
    private String payment;
    private String postedDate;
    private String paymentStatus;
    private String status;
    private String weight;
    private String packagingType;
    /**
     * The bids list is stored by reference, and getBids returns that same list, so changes made by
     * the caller or by a reader show up here.
     */
    private ArrayList<Bid> bids;
    private String description;
    /**
     * Coordinates stay strings, the form TrackNowFragmentActivity reads back with getStringExtra,
     * so they can be passed on as extras unparsed.
     */
    private String loadingLatitude;
    private String loadingLongitude;
    private String deliveryLatitude;
    private String deliveryLongitude;
    private String consumerId;

    /**
     * Every parameter but bids is a String, so arguments in the wrong order still compile; the
     * order must match the field list above.
     */
    public Consignment(String id, String carrierId, String lastLocation, String finalLocation, String payment, String postedDate, String paymentStatus, String status, String weight, String packagingType, ArrayList<Bid> bids, String description, String loadingLatitude, String loadingLongitude, String deliveryLatitude, String deliveryLongitude, String consumerId) {
        this.id = id;
        this.carrierId = carrierId;
        this.lastLocation = lastLocation;
        this.finalLocation = finalLocation;
        this.payment = payment;
        this.postedDate = postedDate;
        this.paymentStatus = paymentStatus;
        this.status = status;
        this.weight = weight;
        this.packagingType = packagingType;
        this.bids = bids;
        this.description = description;
        this.loadingLatitude = loadingLatitude;
        this.loadingLongitude = loadingLongitude;
        this.deliveryLatitude = deliveryLatitude;
        this.deliveryLongitude = deliveryLongitude;
        this.consumerId = consumerId;
    }

    public String getId() {
        return id;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    public String getFinalLocation() {
        return finalLocation;
    }

    public String getPayment() {
        return payment;
    }

    public String getPostedDate() {
        return postedDate;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getWeight() {
        return weight;
    }

    public String getPackagingType() {
        return packagingType;
    }

    public ArrayList<Bid> getBids() {
        return bids;
    }

    public String getDescription() {
        return description;
    }

    public String getLoadingLatitude() {
        return loadingLatitude;
    }

    public String getLoadingLongitude() {
        return loadingLongitude;
    }

    public String getDeliveryLatitude() {
        return deliveryLatitude;
    }

    public String getDeliveryLongitude() {
        return deliveryLongitude;
    }

    public String getConsumerId() {
        return consumerId;
    }
}
