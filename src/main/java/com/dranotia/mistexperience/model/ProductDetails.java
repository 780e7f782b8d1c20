/*
 * Links one Product to the number of its units in each storage bin and keeps their total in count.
 * The total is computed only when a bin map is passed in, through the two-argument constructor or
 * setStoreBinsInfo; later changes to the map returned by getStoreBinsInfo leave count as it was.
 * Equality and hashing use only the product.
 */
package com.dranotia.mistexperience.model;

import java.io.Serializable;
import java.util.HashMap;

public class ProductDetails implements Serializable {

    protected Product product;
    /**
     * key is the storebin barcode and name and value is the "quantity of specific product in each store bin"
     */
    protected HashMap<StorageBinDetails.StorageBinNameInfo, Integer> storeBinsInfo;
    protected int count;

    /**
     * Starts with no bin map (null) and a count of zero.
     */
    public ProductDetails(Product product) {
        this.product = product;
        this.count = 0;
    }

    public ProductDetails(Product product, HashMap<StorageBinDetails.StorageBinNameInfo, Integer> storeBinsInfo) {
        this.product = product;
        this.storeBinsInfo = storeBinsInfo;
        this.count = 0;
        // Sums each bin's quantity, e.g. bins holding 3 and 5 give a count of 8; on this path a
        // null map or a null quantity throws, unlike setStoreBinsInfo.
        for (StorageBinDetails.StorageBinNameInfo storageBinNameInfo : storeBinsInfo.keySet()) {
            count += storeBinsInfo.get(storageBinNameInfo);
        }
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }


    public HashMap<StorageBinDetails.StorageBinNameInfo, Integer> getStoreBinsInfo() {
        return storeBinsInfo;
    }

    public void setStoreBinsInfo(HashMap<StorageBinDetails.StorageBinNameInfo, Integer> storeBinsInfo) {
        this.storeBinsInfo = storeBinsInfo;
        this.count = 0;
        if (storeBinsInfo != null) {
            for (StorageBinDetails.StorageBinNameInfo storageBinNameInfo : storeBinsInfo.keySet()) {
                // A null quantity counts as zero, so bins holding 3, null and 5 still give 8; a
                // null map leaves count at 0.
                count += ((storeBinsInfo.get(storageBinNameInfo) != null) ? storeBinsInfo.get(storageBinNameInfo) : 0);
            }
        }
    }

    public int getCount() {
        return count;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ProductDetails)) {
            return false;
        } else {
            ProductDetails other = (ProductDetails) obj;
            // Throws NullPointerException when this object's product is null, and hashCode does
            // the same.
            return this.getProduct().equals(other.getProduct());
        }
    }

    @Override
    public int hashCode() {
        return this.getProduct().hashCode();
    }
}
