/*
 * Tests push authentication: a message to MyFirebaseMessagingService, or a data extra on
 * SplashScreen, leads to NotificationActivity, whose allow, deny and rooted-device paths send
 * answers to a local AuthServer. provision() registers alice's push account by posting to that
 * server and storing the returned PUSH credential, and awaitAnswer waits until the server has
 * filed an answer for a txnId. The root checks read RootDetector.binaryPaths and the installed
 * packages; binaryPaths is swapped for one check and restored.
 */
package com.ca.sec.aa.authenticator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.ca.sec.aa.authenticator.activity.NotificationActivity;
import com.ca.sec.aa.authenticator.activity.SplashScreen;
import com.ca.sec.aa.authenticator.services.MyFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.auth.AuthFacade;
import crypto.HashUtils;
import rootcheck.RootDetector;
import server.AuthServer;
import com.google.firebase.messaging.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    AuthServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AuthServer(0);
        // Provisioning uses alice up, so the root test adds her again before its second provision.
        server.addUser("alice", "1234", 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Provisions alice's push account on this device, as provisioning does once the server answered. */
    String provision(String path) throws Exception {
        AuthFacade facade = new AuthFacade(app);
        String url = "http://127.0.0.1:" + server.port() + path;
        Hashtable form = new Hashtable();
        form.put("reqtype", "provisioning");
        form.put("uid", "alice");
        form.put("code", "1234");
        // The server's JSON answer carries the push credential under PUSH, which addAccount stores
        // with the url it came from.
        JSONObject answer = facade.communicator.post(url, form, null);
        facade.addAccount(answer.getString("PUSH"), url, null);
        return url;
    }

    static String push(String txnId) {
        return "{\"userId\":\"alice\",\"orgId\":\"acme\",\"hostName\":\"127.0.0.1\",\"txnId\":\"" + txnId
            + "\",\"serverData\":\"sd\",\"pushBodyMessage\":\"Sign in to Payroll?\"}";
    }

    NotificationActivity open(Intent intent) {
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    @Test
    public void pushOpensRequestScreenWithUserTextAndImage() throws Exception {
        File dir = app.getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
        // Named by the hash of the account key, so the request screen finds it; its 31 px width
        // makes it recognisable below.
        try (FileOutputStream out = new FileOutputStream(new File(dir, HashUtils.hash("alice::acme::127.0.0.1") + ".png"))) {
            Bitmap.createBitmap(31, 31, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A data payload makes the service start NotificationActivity itself.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", push("t1")), null, null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        NotificationActivity a = open(started);
        assertEquals(app.getString(R.string.HELLO_MSG) + " alice", a.userInfoText.getText().toString());
        assertEquals("Sign in to Payroll?", a.authInfoText.getText().toString());
        assertEquals(31, ((BitmapDrawable) a.calogoImage.getDrawable()).getBitmap().getWidth());

        // no data payload: the notification body is handed on
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), "Request", push("t2")));
        // The started intent carries the body under MESSAGE_BODY, the extra that the activity
        // reads in the other tests.
        assertEquals(push("t2"), shadowOf(app).getNextStartedActivity().getStringExtra("MESSAGE_BODY"));
    }

    @Test
    public void splashWithDataOpensRequestScreen() {
        Intent intent = new Intent(app, SplashScreen.class).putExtra("data", push("t3"));
        // SplashScreen forwards its data extra to NotificationActivity as MESSAGE_BODY.
        Robolectric.buildActivity(SplashScreen.class, intent).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(push("t3"), started.getStringExtra("MESSAGE_BODY"));
    }

    @Test
    public void allowAndDenyReachTheServer() throws Exception {
        provision("/prov");
        NotificationActivity a = open(new Intent(app, NotificationActivity.class).putExtra("MESSAGE_BODY", push("t4")));
        // Allow shows APPROVE_REQUEST at once; the server's answer arrives later, after which the
        // activity is finishing.
        a.allowAuthLayout.performClick();
        assertEquals(app.getString(R.string.APPROVE_REQUEST), ShadowToast.getTextOfLatestToast());
        awaitAnswer("t4");
        assertEquals("APPROVE", server.answers.get("t4"));
        assertTrue(a.isFinishing());

        NotificationActivity b = open(new Intent(app, NotificationActivity.class).putExtra("MESSAGE_BODY", push("t5")));
        b.denyAuthLayout.performClick();
        awaitAnswer("t5");
        assertEquals("DENY", server.answers.get("t5"));

        // no txnId: the answer can't be sent
        NotificationActivity c = open(new Intent(app, NotificationActivity.class)
            .putExtra("MESSAGE_BODY", push("t6").replace("\"txnId\"", "\"other\"")));
        c.allowAuthLayout.performClick();
        // Without a txnId the error toast appears and the screen stays open.
        assertEquals(app.getString(R.string.ERROR_PROVISIONING), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
    }

    void awaitAnswer(String txnId) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, for the server to record txnId; the extra 100
        // ms and the idle let the app's reply handling reach the UI. Nothing is asserted here, so
        // a missing answer shows up in the checks that follow.
        for (int i = 0; i < 100 && !server.answers.containsKey(txnId); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean splashSaysRooted() {
        // Runs the splash lifecycle before isDeviceRooted is asked.
        Robolectric.buildActivity(SplashScreen.class).setup();
        return SplashScreen.isDeviceRooted(app);
    }

    @Test
    public void rootChecksFlagDeviceAndBlockLockedAccount() throws Exception {
        assertFalse(splashSaysRooted());
        File bin = Files.createTempDirectory("bin").toFile();
        String[] paths = RootDetector.binaryPaths;
        // binaryPaths is static and shared by all tests, so it is restored in finally; the check
        // right after shows that the result goes back to false once the path is gone.
        RootDetector.binaryPaths = new String[]{bin.getPath()};
        try {
            new File(bin, "su").createNewFile();
            assertTrue(splashSaysRooted());
        } finally {
            RootDetector.binaryPaths = paths;
        }
        assertFalse(splashSaysRooted());
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // An installed package with this name alone marks the device as rooted.
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(splashSaysRooted());

        // an account without the deny-rooted marker: the request shows as usual
        provision("/prov");
        NotificationActivity a = open(new Intent(app, NotificationActivity.class).putExtra("MESSAGE_BODY", push("t7")));
        assertEquals(View.VISIBLE, a.bottomLayout.getVisibility());
        assertEquals(View.GONE, a.rootedText.getVisibility());

        // its URL denies rooted devices: only the rooted notice and OK (a denial)
        server.addUser("alice", "1234", 0);
        // The second account has the same user, org and host, so push("t8") is matched to the one
        // provisioned with the marked URL.
        provision("/prov?ZGVueV9yb290ZWRfamFpbGJyb2tlbl9kZXY9cHVzaA==");
        NotificationActivity b = open(new Intent(app, NotificationActivity.class).putExtra("MESSAGE_BODY", push("t8")));
        assertEquals(View.GONE, b.bottomLayout.getVisibility());
        assertEquals(View.VISIBLE, b.rootedText.getVisibility());
        assertEquals(View.VISIBLE, b.submitButton.getVisibility());
        // On the rooted notice the only button sends DENY.
        b.submitButton.performClick();
        awaitAnswer("t8");
        assertEquals("DENY", server.answers.get("t8"));
    }
}
