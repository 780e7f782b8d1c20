/*
 * Wraps a StorageBin with its distance to the blue dot and works out which known products it
 * holds. getProductsInBins rebuilds the productsInBins map on every call by matching the bin's
 * barcode-to-quantity map against the products in productHashMap, and getTotalProductCountInBin
 * sums that rebuilt map, so the stored map and count are overwritten on each read. Equality and
 * hashing use only the wrapped StorageBin. The copy constructor copies the bin but shares both
 * product maps with its source.
 */
package com.dranotia.mistexperience.model;

import java.io.Serializable;
import java.util.HashMap;

public class StorageBinDetails implements Serializable {

    protected StorageBin storageBin;
    protected double distanceToBlueDot;
    /**
     * Only each product's barcode is used for matching against the bin; the map keys play no part.
     */
    protected HashMap<String, Product> productHashMap = new HashMap<String, Product>();
    protected HashMap<String, ProductsInBin> productsInBins = new HashMap<>();
    protected int totalProductCountInBin = 0;

    /**
     * Leaves storageBin null, so getProductsInBins, equals and hashCode throw until setStorageBin
     * is called.
     */
    public StorageBinDetails()
    {

    }
    public StorageBinDetails(StorageBin storageBin) {
        this.storageBin = storageBin;
    }

    public StorageBinDetails(StorageBinDetails storageBinDetails)  {
        // The StorageBin is copied through its own copy constructor, while productHashMap and
        // productsInBins stay the same objects as in the source, so rebuilding one copy's
        // productsInBins also changes the other's.
        this.storageBin = new StorageBin(storageBinDetails.storageBin);
        this.distanceToBlueDot = storageBinDetails.distanceToBlueDot;
        this.productHashMap = storageBinDetails.productHashMap;
        this.productsInBins = storageBinDetails.productsInBins;
        this.totalProductCountInBin = storageBinDetails.totalProductCountInBin;
    }

    public HashMap<String, Product> getProductMap() {
        return productHashMap;
    }

    public void setProductMap(HashMap<String, Product> productHashMap) {
        this.productHashMap = productHashMap;
    }

    public double getDistanceToBlueDot() {
        return distanceToBlueDot;
    }

    public void setDistanceToBlueDot(double distanceToBlueDot) {
        this.distanceToBlueDot = distanceToBlueDot;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        } else if (!(obj instanceof StorageBinDetails)) {
            return false;
        } else {
            StorageBinDetails other = (StorageBinDetails) obj;
            return this.storageBin.equals(other.storageBin);
        }
    }

    public StorageBin getStorageBin() {
        return storageBin;
    }

    public void setStorageBin(StorageBin storageBin) {

        this.storageBin = storageBin;

    }

    /**
     * The stored value is replaced the next time getTotalProductCountInBin runs, because that
     * method recomputes it.
     */
    public void setTotalProductCountInBin(int totalProductCountInBin) {
        this.totalProductCountInBin = totalProductCountInBin;
    }

    @Override
    public int hashCode() {

        return this.storageBin.hashCode();
    }

    public int getTotalProductCountInBin() {
        // Recomputes on each call, e.g. two matched barcodes with quantities 4 and 6 give 10;
        // barcodes that match no product add nothing.
        totalProductCountInBin = 0;
        for (ProductsInBin productsInBin : getProductsInBins().values()) {
            totalProductCountInBin += productsInBin.getProductCount();

        }
        return totalProductCountInBin;
    }

    public HashMap<String, ProductsInBin> getProductsInBins() {
        // Clearing first drops entries for barcodes no longer in the bin; callers holding the
        // returned map see it change on the next call, since the same map is refilled.
        productsInBins.clear();
        HashMap<String, Product> barcodeToProductMap = new HashMap<>();
        // If two products share a barcode, the one visited last wins.
        for (Product product : this.productHashMap.values()) {
            barcodeToProductMap.put(product.getBarcode(), product);
        }
        for (String barcode : storageBin.getProducts().keySet()) {
            // Barcodes in the bin with no matching product in productHashMap are skipped.
            if (barcodeToProductMap.containsKey(barcode)) {
                // Unboxing throws NullPointerException if the bin stores a null quantity for this
                // barcode.
                int quantity = storageBin.getProducts().get(barcode);
                String productName = barcodeToProductMap.get(barcode).getName();
                ProductsInBin productsInBin = new ProductsInBin(productName, barcode, quantity);
                productsInBins.put(barcode, productsInBin);
            }
        }
        return productsInBins;
    }


    /**
     * Names a storage bin by barcode and name and serves as the map key in ProductDetails.
     * Equality and hashing use only the barcode, so two keys with the same barcode but different
     * names count as one key.
     */
    public static class StorageBinNameInfo implements Serializable {

        String barcode;
        String Name;
        public StorageBinNameInfo(String barcode, String name) {
            this.barcode = barcode;
            Name = name;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            } else if (!(obj instanceof StorageBinNameInfo)) {
                return false;
            } else {
                StorageBinNameInfo other = (StorageBinNameInfo) obj;
                return this.barcode.equals(other.barcode);
            }
        }

        @Override
        public int hashCode() {

            return this.barcode.hashCode();
        }
    }
}
