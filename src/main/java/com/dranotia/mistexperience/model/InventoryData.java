/*
 * Pairs a list of storage bin details with a map of product details keyed by string and returns
 * both as given; the constructor keeps the caller's collections by reference, so changes on either
 * side are shared.
 */
package com.dranotia.mistexperience.model;

import java.util.ArrayList;
import java.util.HashMap;

public class InventoryData {


    ArrayList<StorageBinDetails> storageBinsDetails;
    HashMap<String, ProductDetails> productDetails ;

    public InventoryData(ArrayList<StorageBinDetails> storageBinsDetails,HashMap<String, ProductDetails> productDetails) {
        this.storageBinsDetails = storageBinsDetails;
        this.productDetails = productDetails;

    }

    public ArrayList<StorageBinDetails> getStorageBins() {
        return storageBinsDetails;
    }

    public HashMap<String, ProductDetails> getProductDetails() { return productDetails; }
}
