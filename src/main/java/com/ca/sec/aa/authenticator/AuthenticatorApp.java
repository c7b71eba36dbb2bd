package com.ca.sec.aa.authenticator;

import android.app.Application;

import core.AppContextHolder;

/** Hands the application context to AppContextHolder at start. */
public class AuthenticatorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.context = this;
    }
}
