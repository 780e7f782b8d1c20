/*
 * Holds one product line of a bin. It is Serializable, so it can be put into a Bundle or Intent.
 * Name and code are fixed, while the count can be changed in place.
 */
package com.dranotia.mistexperience.model;

import java.io.Serializable;

/**
 * One product line of a bin as the bin screens list it: name, barcode and the quantity in the bin.
 */
public class ProductsInBin implements Serializable {
    private final String productName;
    private final String productCode;
    private int productCount;

    public ProductsInBin(String productName, String productCode, int productCount) {
        this.productName = productName;
        this.productCode = productCode;
        this.productCount = productCount;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getProductCount() {
        return productCount;
    }

    /**
     * No range check is made, so the new count is taken as given.
     */
    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }
}
