/*
 * Mutable bin record. Name, message, x, y, modifiedBy and the product counts can change after
 * construction, while barcode and mapId are fixed. Two bins with the same barcode are equal
 * whatever their contents, so an edited copy still matches the original in sets and lists.
 */
package com.dranotia.mistexperience.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A storage bin of the org's inventory, stored at Org/<orgId>/inventory/bins/<barcode>. Its
 * products map a product barcode to the quantity held in this bin. Equality follows the barcode.
 */
public class StorageBin implements Serializable {
    private String modifiedBy;
    private String mapId;
    private String message;
    private double x;
    private double y;
    private String name;
    private String barcode;
    /**
     * Starts empty, so a bin built by either constructor has a non-null map unless setProducts is
     * later passed null.
     */
    private HashMap<String, Integer> products = new HashMap<>();

    public StorageBin() {
    }

    /**
     * x and y are Double but the fields are double, so passing null for either throws
     * NullPointerException on unboxing.
     */
    public StorageBin(String modifiedBy, String mapId, String message, Double x, Double y, String name, String barcode) {
        this.modifiedBy = modifiedBy;
        this.mapId = mapId;
        this.message = message;
        this.x = x;
        this.y = y;
        this.name = name;
        this.barcode = barcode;
    }

    /**
     * The products map is copied too, so editing the copy's products leaves the source alone.
     */
    public StorageBin(StorageBin storageBin) {
        this(storageBin.modifiedBy, storageBin.mapId, storageBin.message, storageBin.x, storageBin.y, storageBin.name, storageBin.barcode);
        // Integer values cannot change, so this one-level copy is enough to make the two maps
        // independent.
        this.products = new HashMap<>(storageBin.products);
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getMapId() {
        return mapId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public HashMap<String, Integer> getProducts() {
        // Returns the live map, so edits made through it change this bin.
        return products;
    }

    public void setProducts(HashMap<String, Integer> products) {
        // Keeps the given map itself, not a copy.
        this.products = products;
    }

    @Override
    public boolean equals(Object obj) {
        // A null barcode compares as the text "null", so two bins without a barcode are equal.
        return this == obj || obj instanceof StorageBin && String.valueOf(barcode).equals(String.valueOf(((StorageBin) obj).barcode));
    }

    @Override
    public int hashCode() {
        return String.valueOf(barcode).hashCode();
    }
}
