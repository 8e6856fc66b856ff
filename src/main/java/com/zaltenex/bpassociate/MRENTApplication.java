/*
 * Forces the light theme app-wide by turning night mode off when the process starts.
 */
package com.zaltenex.bpassociate;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public class MRENTApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
