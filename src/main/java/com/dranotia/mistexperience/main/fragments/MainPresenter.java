/*
 * Connects a fragment with an interactor that it creates itself and registers as the callback.
 * onResume starts a request, success is passed to the fragment's onSuccess, and failure is
 * ignored.
 */
package com.dranotia.mistexperience.main.fragments;

public class MainPresenter implements MainContract.IMainPresenter, MainContract.OnResponseReceived{

    private MainContract.IMainFragment mainFragment;
    private MainContract.IMainInteractor mainInteractor;

    public MainPresenter(MainContract.IMainFragment mainFragment){
        this.mainFragment = mainFragment;
        mainInteractor = new MainInteractor(this);
    }

    @Override
    public void onResume(){
        mainInteractor.makeResponseRequest();
    }

    @Override
    public void onResponseSuccess() {
        mainFragment.onSuccess();
    }

    @Override
    public void onResponseFailure() {
    }
}
