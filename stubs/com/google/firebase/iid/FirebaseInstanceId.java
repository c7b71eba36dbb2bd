// Stand-in for Firebase's FirebaseInstanceId: one random device token per install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {
    public final Context context;

    FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance(Context context) {
        return new FirebaseInstanceId(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** The device token, made on first use and kept in the app's private preferences. */
    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
