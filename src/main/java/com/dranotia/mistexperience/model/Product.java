/*
 * Serializable value class with read-only accessors, so its fields change only through the
 * constructors. Two products with the same barcode are equal even when name or description differ,
 * so a set or map key holds one entry per barcode.
 */
package com.dranotia.mistexperience.model;

import java.io.Serializable;

/**
 * A product of the org's inventory, stored at Org/<orgId>/inventory/products/<barcode>. Equality
 * follows the barcode.
 */
public class Product implements Serializable {
    private String barcode;
    private String modifiedBy;
    private String description;
    private String name;

    /**
     * Leaves every field null.
     */
    public Product() {
    }

    public Product(String barcode, String modifiedBy, String description, String name) {
        this.barcode = barcode;
        this.modifiedBy = modifiedBy;
        this.description = description;
        this.name = name;
    }

    public Product(String barcode, String modifiedBy) {
        this(barcode, modifiedBy, null, null);
    }

    public String getBarcode() {
        return barcode;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // A null barcode compares as the text "null", so two products without a barcode are equal.
        return this == obj || obj instanceof Product && String.valueOf(barcode).equals(String.valueOf(((Product) obj).barcode));
    }

    @Override
    public int hashCode() {
        // Built from the same text as equals, so equal products always share a hash code.
        return String.valueOf(barcode).hashCode();
    }
}
