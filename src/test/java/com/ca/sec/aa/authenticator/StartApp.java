/*
 * Drives the app in Robolectric the way a user launches it. start builds SplashScreen, advances
 * the main looper past its delay, then builds MainActivity from the intent the splash started.
 * screen renders the title, the visible buttons and the current fragment as text, and the run test
 * prints that text.
 */
package com.ca.sec.aa.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.ca.sec.aa.authenticator.activity.SplashScreen;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a user would and prints what the screen shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** SplashScreen, its 1.5 s waited out, then the MainActivity it opens. */
    public static MainActivity start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // 1500 ms lets the splash's delayed hand-off run; with less time getNextStartedActivity
        // returns null, as StartTest's 1499 ms check shows.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    public static String screen(MainActivity a) {
        StringBuilder b = new StringBuilder("title: ").append(a.titleView.getText()).append("\nbuttons:");
        // Buttons are listed in this fixed order, and only the visible ones; a view that is not a
        // Button shows its content description instead.
        for (View v : new View[] {a.backButton, a.cancelButton, a.helpButton, a.modeButton, a.clearLogButton, a.submitButton}) {
            if (v.getVisibility() == View.VISIBLE) {
                b.append(" [").append(v instanceof Button ? ((Button) v).getText() : v.getContentDescription()).append(']');
            }
        }
        // For example "fragment: <class name> (TAG_ADD_ACCOUNT)".
        return b.append("\nfragment: ").append(a.fragment.getClass().getSimpleName()).append(" (").append(a.fragment.getTag()).append(')').toString();
    }

    @Test
    public void run() {
        System.out.println(screen(start()));
    }
}
