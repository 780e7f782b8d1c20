/*
 * Declares the presenter, interactor and fragment roles, plus the callback the interactor uses to
 * report success or failure.
 */
package com.dranotia.mistexperience.main.fragments;

/**
 * defines various contracts
 */
public interface MainContract {

    interface IMainPresenter{
        void onResume();
    }

    interface IMainInteractor{
        void makeResponseRequest();
    }

    interface IMainFragment{
        void onSuccess();
    }

    interface OnResponseReceived{
        void onResponseSuccess();
        void onResponseFailure();
    }
}
