// Stand-in for Firebase's FirebaseInstanceId: one random device token per install.
package com.google.firebase.iid;

import android.content.Context;

import androidx.activity.result.e_2;

import java.util.UUID;

public final class FirebaseInstanceId {
    public static e_2 j = new e_2();
    public final Context context;

    FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance(Context context) {
        return new FirebaseInstanceId(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** The device token, made on first use. */
    public String f() {
        String token = j.read(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            j.write(context, token);
        }
        return token;
    }
}
