/*
 * Declares two no-argument callbacks, doneClicked and searchClicked, for an implementer.
 */
package com.dranotia.mstwayfindingkit.listeners;

public interface ZentarioMenuControllerListener {
    public void doneClicked();
    public void searchClicked();
}
