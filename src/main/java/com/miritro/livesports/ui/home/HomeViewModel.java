/*
 * Keeps one text for the home screen as MutableLiveData and exposes it read-only as LiveData; it
 * starts with no value.
 */
package com.miritro.livesports.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private final MutableLiveData<String> mText = new MutableLiveData<>();

    public LiveData<String> getText() {
        return mText;
    }
}
