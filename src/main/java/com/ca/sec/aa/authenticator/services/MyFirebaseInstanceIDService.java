/*
 * onBind delegates to getBinder, which returns null, so no client can bind to this service.
 */
package com.ca.sec.aa.authenticator.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyFirebaseInstanceIDService extends Service {
    public final IBinder getBinder(Intent intent) {
        return null;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.getBinder(intent);
    }
}
