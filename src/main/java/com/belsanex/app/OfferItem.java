package com.belsanex.app;

/**
 * One of the customer's offers, as DBHelper.GetCustOfferNames reads it.
 */
public class OfferItem {
    public String OfferName;
    public String OfferId;
    public String OfferCost;
    public String OfferPrice;

    public OfferItem(String offerName, String offerId, String offerCost, String offerPrice) {
        OfferName = offerName;
        OfferId = offerId;
        OfferCost = offerCost;
        OfferPrice = offerPrice;
    }
}
