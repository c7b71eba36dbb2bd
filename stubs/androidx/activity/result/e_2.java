// Stand-in for Firebase's instance-id store (shrunken name): where the device token is kept.
package androidx.activity.result;

import android.content.Context;
import android.content.SharedPreferences;

public final class e_2 {
    public String read(Context context) {
        return prefs(context).getString("token", null);
    }

    public void write(Context context, String token) {
        prefs(context).edit().putString("token", token).commit();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }
}
