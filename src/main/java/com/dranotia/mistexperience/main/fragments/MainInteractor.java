/*
 * Stands in for a real request. Each makeResponseRequest call at once reports success to the
 * callback given in the constructor and never reports failure.
 */
package com.dranotia.mistexperience.main.fragments;

public class MainInteractor implements MainContract.IMainInteractor{

    private MainContract.OnResponseReceived onResponseReceived;

    public MainInteractor(MainContract.OnResponseReceived onResponseReceived){
        this.onResponseReceived = onResponseReceived;
    }

    @Override
    public void makeResponseRequest() {
        onResponseReceived.onResponseSuccess();
    }
}
