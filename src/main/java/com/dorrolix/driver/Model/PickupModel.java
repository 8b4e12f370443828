/*
 * An immutable record of one load on the dashboard pages, built by a positional sixteen-argument
 * constructor. Every value except the two lists is kept as the caller's string, unparsed and
 * unchecked, and most fields have getters.
 */
package com.dorrolix.driver.Model;

import java.util.ArrayList;

/**
 * One load on a dashboard page.
 */
public class PickupModel {

    private String id;
    private String title;
    private String weight;
    private String loadType;
    private String status;
    /**
     * pickupAddress and destinationAddress are display text; the loading and delivery coordinates
     * are separate fields, and nothing keeps them consistent.
     */
    private String pickupAddress;
    private String destinationAddress;
    private String postedDate;
    /**
     * Both lists are stored by reference, so later changes by whoever built them are seen through
     * this object.
     */
    private ArrayList<Bid> bids;
    private String description;
    /**
     * Latitude and longitude stay strings, matching the string extras TrackNowFragmentActivity
     * reads to build its route.
     */
    private String loadingLatitude;
    private String loadingLongitude;
    private String deliveryLatitude;
    private String deliveryLongitude;
    private String consumerId;
    private ArrayList<DriverModel> driverModels;

    /**
     * Fourteen of the parameters are Strings in a fixed order; swapping two still compiles and
     * only shows up as wrong text on screen.
     */
    public PickupModel(String id, String title, String weight, String loadType, String status, String pickupAddress, String destinationAddress, String postedDate, ArrayList<Bid> bids, String description, String loadingLatitude, String loadingLongitude, String deliveryLatitude, String deliveryLongitude, String consumerId, ArrayList<DriverModel> driverModels) {
        this.id = id;
        this.title = title;
        this.weight = weight;
        this.loadType = loadType;
        this.status = status;
        this.pickupAddress = pickupAddress;
        this.destinationAddress = destinationAddress;
        this.postedDate = postedDate;
        this.bids = bids;
        this.description = description;
        this.loadingLatitude = loadingLatitude;
        this.loadingLongitude = loadingLongitude;
        this.deliveryLatitude = deliveryLatitude;
        this.deliveryLongitude = deliveryLongitude;
        this.consumerId = consumerId;
        this.driverModels = driverModels;
    }

    public String getTitle() {
        return title;
    }

    public String getWeight() {
        return weight;
    }

    public String getLoadType() {
        return loadType;
    }

    public String getStatus() {
        return status;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getPostedDate() {
        return postedDate;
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
