/*
 * Row model for picking products. Name and code are fixed at construction, while the tick and the
 * count change as the user edits the row.
 */
package com.dranotia.mistexperience.model;

/**
 * A product offered for adding to a bin: its name and barcode, whether it is ticked and how many to
 * add.
 */
public class ProductsAvailableToAddInStorageBase {
    private final String productName;
    private final String productCode;
    /**
     * Starts at 0, and selected starts false, until the setters are called.
     */
    private int productCount;
    private boolean selected;

    public ProductsAvailableToAddInStorageBase(String productName, String productCode) {
        this.productName = productName;
        this.productCode = productCode;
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
     * Takes any int, because no range is enforced here.
     */
    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
