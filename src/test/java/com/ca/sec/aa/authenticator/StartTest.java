/*
 * Robolectric tests of start-up and navigation: the splash's root flag and its 1.5 s delay, the
 * first-run terms screen, the help screen's rows and back handling. The helpers keep the tests
 * short. notFirstRun stores the first-run preference as false so MainActivity skips the terms. url
 * reads the last URL a WebView loaded. click performs a click and drains the main looper so the
 * fragment change it posts is applied before the next assertion.
 */
package com.ca.sec.aa.authenticator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.ca.sec.aa.authenticator.activity.SplashScreen;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import domain.DomainUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static void notFirstRun() {
        // Without this, MainActivity opens the terms screen, as the first-run test shows.
        DomainUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("key_is_first_time", false).commit();
    }

    static String url(MainActivity a, int webView) {
        return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
    }

    static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void splashStoresRootFlagAndOpensMainAfterItsDelay() {
        // The time is taken before the splash is built, so the delay is measured from its
        // creation. If setup takes 20 ms, the next idle advances 1479 ms, which is 1 ms short of
        // 1500 ms.
        long created = SystemClock.uptimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Only the key's presence is checked, not whether the device was judged rooted.
        assertTrue(DomainUtil.getPreferences(splash).contains("key_device_is_rooted"));
        ShadowLooper.idleMainLooper(created + 1499 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The last millisecond of the delay starts MainActivity and finishes the splash.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunShowsTermsAndAcceptingLeadsToAddAccount() throws Exception {
        MainActivity a = StartApp.start();
        assertEquals("TAG_TERMS_AND_CONDITIONS", a.fragment.getTag());
        assertTrue(url(a, R.id.eula_webview).endsWith("/Mobile-EULA_en.html"));
        // open throws if the EULA page the WebView points at is missing from the assets.
        a.getAssets().open("Mobile-EULA_en.html").close();
        assertEquals(View.VISIBLE, a.submitButton.getVisibility());
        assertEquals(a.getString(R.string.EULA_ACCEPT), a.submitButton.getText().toString());

        click(a.submitButton);
        // Accepting clears the first-run flag, so the second start at the end of this test skips
        // the terms.
        assertFalse(DomainUtil.getPreferences(a).getBoolean("key_is_first_time", true));
        assertEquals("TAG_ADD_ACCOUNT", a.fragment.getTag());
        assertSame(a.fragment, a.getSupportFragmentManager().findFragmentById(R.id.frameLayout));
        // Reaching the add-account screen asks for the notification permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        assertEquals("TAG_ADD_ACCOUNT", StartApp.start().fragment.getTag());
    }

    @Test
    public void helpRowsOpenAboutTermsAndLogsInTheDeviceLanguage() {
        Locale before = Locale.getDefault();
        // The terms come from the _ko page (871), while About falls back to the English help page
        // (866).
        Locale.setDefault(Locale.KOREAN); // terms page in Korean, no help page in Korean
        try {
            notFirstRun();
            // The log screen's AsyncTask then runs inline instead of on a background executor.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the log screen's reading ends within this test
            MainActivity a = StartApp.start();
            click(a.helpButton);
            assertEquals("TAG_HELP", a.fragment.getTag());
            assertEquals("3.0.4", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());

            click(a.findViewById(R.id.about_layout));
            assertEquals("TAG_ABOUT", a.fragment.getTag());
            assertTrue(url(a, R.id.about_webview).endsWith("/CAMobileAuthenticatorHelp_en.html"));
            a.onBackPressed();

            click(a.findViewById(R.id.tc_layout));
            assertEquals("TAG_TERMS_AND_CONDITIONS", a.fragment.getTag());
            assertTrue(url(a, R.id.eula_webview).endsWith("/Mobile-EULA_ko.html"));
            // Opened from help, the terms screen hides its accept button.
            assertEquals(View.GONE, a.submitButton.getVisibility());
            a.onBackPressed();

            click(a.findViewById(R.id.logs_layout));
            assertEquals("TAG_LOGS", a.fragment.getTag());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void backPopsAndRefreshesThenClosesFromAddAccountWithoutAccounts() {
        notFirstRun();
        MainActivity a = StartApp.start();
        click(a.helpButton);
        // The help screen shows an empty title; going back restores the app name.
        assertEquals("", a.titleView.getText().toString());
        click(a.backButton);
        assertEquals("TAG_ADD_ACCOUNT", a.fragment.getTag());
        assertEquals(a.getString(R.string.AUTHENTICATOR_NAME), a.titleView.getText().toString());
        assertFalse(a.isFinishing());
        // With no accounts, back on the add-account screen finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
