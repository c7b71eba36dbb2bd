/*
 * Robolectric tests that drive single app pieces directly: fetchers against a local HTTP server,
 * dialog and click dispatch codes, adapters, menu popups, action mode teardown, locale helpers and
 * scroll indicators. Every test builds its objects around the plain Activity made in start.
 * AsyncTask work runs inline, and idle advances the main looper so that posted results land before
 * the asserts run.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;

import com.ca.sec.aa.authenticator.R;
import com.google.zxing.client.android.book.SearchBookContentsActivity;
import com.google.zxing.client.android.history.HistoryActivity;
import com.google.zxing.client.result.URIParsedResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import actionmode.ActionModeCallback;
import actionmode.ActionModeInfo;
import app.history.DatabaseUtil;
import app.history.HistoryDbHelper;
import app.popup.*;
import app.ui.DialogClickListener;
import app.ui.compat.*;
import app.viewmodel.ListenerViewModel;
import app.web.RedirectFetcher;
import app.web.TitleFetcher;
import apps.AppInfo;
import compat.LocaleListCompat;
import menu.ExpandableMenuItem;
import widget.ExpandedMenuPresenter;

@RunWith(RobolectricTestRunner.class)
public class PiecesTest {
    /**
     * Bare activity rebuilt before each test; it is the context for views, dialogs and the history
     * database.
     */
    Activity activity;

    @Before
    public void start() {
        // Runs each AsyncTask background step on the calling thread at execute; results posted to
        // the main looper still need idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs main-looper work due within two seconds of fake time, which is enough for the posted
     * results and cancel messages in these tests.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Counts rows of the history table where column equals value, or every row when column is
     * null, reading through a new helper; try-with-resources closes the cursor.
     */
    int historyRows(String column, String value) {
        try (Cursor c = new HistoryDbHelper(activity).getReadableDatabase()
                .query("history", null, column == null ? null : column + "=?", column == null ? null : new String[]{value}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void titleGoesToTheViewAndHistoryAndRedirectsAreListedUpToFive() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a fixed HTML page whose title the TitleFetcher should extract.
        server.createContext("/page", x -> {
            byte[] page = "<html><head><title>Hello Page</title></head></html>".getBytes();
            x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        // Each /r/n answers 302 to /r/n+1: substring(3) drops "/r/", so /r/0 goes to /r/1 and so
        // on without end. The five lines asserted below therefore come from the fetcher stopping
        // by itself.
        server.createContext("/r", x -> {
            int n = Integer.parseInt(x.getRequestURI().getPath().substring(3));
            x.getResponseHeaders().set("Location", "/r/" + (n + 1));
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TextView title = new TextView(activity);
            new TitleFetcher(title, new URIParsedResult(base + "/page", null), new DatabaseUtil(activity)).execute();
            TextView redirects = new TextView(activity);
            new RedirectFetcher(redirects, new URIParsedResult(base + "/r/0", null), null, activity).execute();
            // Lets both fetchers' posted results reach their TextViews.
            idle();
            assertEquals("Hello Page", title.getText().toString().trim());
            // The fetched title is also expected in the details column of exactly one history row.
            assertEquals(1, historyRows("details", "Hello Page"));
            // Redirect entries are separated by blank lines; starting from /r/0, the fifth and
            // last entry should name /r/5.
            String[] lines = redirects.getText().toString().trim().split("\n\n");
            assertEquals(5, lines.length);
            assertEquals(activity.getString(R.string.msg_redirect) + " : " + base + "/r/5", lines[4]);
        } finally {
            // stop(0) shuts the server without a grace period, even when an assert has failed.
            server.stop(0);
        }
    }

    @Test
    public void dialogCodesDismissCancelOrClearHistory() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        boolean[] cancelled = {false};
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        dialog.show();
        // Code 0 is expected to dismiss without cancelling, so the cancel listener must not have
        // run.
        new DialogClickListener(0, null).onClick(dialog, 0);
        assertFalse(dialog.isShowing() || cancelled[0]);
        dialog.show();
        // Code 1 is expected to cancel; Dialog delivers cancel through a posted message, hence the
        // idle before the check.
        new DialogClickListener(1, null).onClick(dialog, 0);
        idle();
        assertTrue(cancelled[0]);

        // Code 5 takes the HistoryActivity as its target and should empty the history table and
        // finish that activity; one item is added first so the count can fall from 1 to 0.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.historyManager.addHistoryItemDetails("http://x", "X");
        assertEquals(1, historyRows(null, null));
        new DialogClickListener(5, history).onClick(dialog, 0);
        assertEquals(0, historyRows(null, null));
        assertTrue(history.isFinishing());
    }

    @Test
    public void clickDispatcherCases() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        // Code 0 with no button set and a null view is expected only to dismiss the controller's
        // dialog.
        new ClickDispatcher(0, new DialogController(dialog)).onClick(null);
        idle();
        assertFalse(dialog.isShowing());
        dialog.show();
        DialogController controller = new DialogController(dialog);
        controller.positiveButton = new Button(activity);
        List<Integer> sent = new ArrayList<>();
        // With positiveButton and positiveMessage set, a click on that button should deliver
        // message 7 to this handler before the dialog is dismissed; sent records each delivered
        // what.
        controller.positiveMessage = new Handler(Looper.getMainLooper(), m -> sent.add(m.what)).obtainMessage(7);
        new ClickDispatcher(0, controller).onClick(controller.positiveButton);
        idle();
        assertEquals(List.of(7), sent);
        assertFalse(dialog.isShowing());

        // Code 1 on a toolbar should collapse its expanded menu item, marking it not expanded and
        // hiding its action view with GONE.
        Toolbar toolbar = new Toolbar(activity);
        toolbar.expandedMenuPresenter = new ExpandedMenuPresenter();
        ExpandableMenuItem item = toolbar.expandedMenuPresenter.expandedItem = new ExpandableMenuItem(new View(activity));
        item.expanded = true;
        new ClickDispatcher(1, toolbar).onClick(null);
        assertFalse(item.expanded);
        assertEquals(View.GONE, item.actionView.getVisibility());

        // Code 6 on a SearchBookContentsActivity has no assert; it only has to run without
        // throwing.
        new ClickDispatcher(6, Robolectric.buildActivity(SearchBookContentsActivity.class).setup().get()).onClick(null);
    }

    @Test
    public void appListShowsLabelAndIcon() {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        ColorDrawable icon = new ColorDrawable(0xff00ff00);
        // For position 0 the row should show the first label and the very drawable of the first
        // AppInfo.
        AppListAdapter adapter = new AppListAdapter(null, list, List.of("Maps"), List.of(new AppInfo(icon)));
        View row = adapter.getView(0, null, new FrameLayout(list));
        assertEquals("Maps", ((TextView) row.findViewById(R.id.app_picker_list_item_label)).getText().toString());
        assertSame(icon, ((ImageView) row.findViewById(R.id.app_picker_list_item_icon)).getDrawable());
    }

    @Test
    public void menuPopupShowsItemsAndDismissTellsListener() {
        MenuBuilder menu = new MenuBuilder().add("Copy").add("Share");
        View anchor = new View(activity);
        activity.setContentView(anchor);
        MenuPopupHelper helper = new MenuPopupHelper(activity, menu, anchor, false);
        int[] told = {0};
        // Counts dismiss notifications, so the test can check that exactly one arrives.
        helper.dismissListener = () -> told[0]++;
        // With the default qualifiers the helper is expected to pick the single-list
        // StandardMenuPopup.
        helper.show(0, 0, false, false);
        assertTrue(helper.popup instanceof StandardMenuPopup);
        // The popup content is a ListView whose adapter items are the menu titles in the order
        // they were added.
        ListView items = (ListView) helper.popup.window.getContentView();
        assertEquals("Share", items.getAdapter().getItem(1));
        assertTrue(helper.isShowing());
        // The popup is kept before dismiss because dismiss is expected to clear helper.popup.
        MenuPopup shown = helper.popup;
        helper.dismiss();
        assertFalse(shown.isShowing() || helper.isShowing());
        assertNull(helper.popup);
        assertEquals(1, told[0]);

        // At w800dp-h900dp a new helper is expected to choose the cascading popup, so the choice
        // depends on the screen size.
        RuntimeEnvironment.setQualifiers("w800dp-h900dp");
        assertTrue(new MenuPopupHelper(activity, menu, anchor, false).getPopup() instanceof CascadingMenuPopup);
    }

    @Test
    public void actionModeEndsThroughTheWrapper() {
        List<String> calls = new ArrayList<>();
        // Records every call and returns true for create and click and false for prepare, so the
        // asserts show the wrapper passing results through unchanged.
        ActionModeCallback wrapped = new ActionModeCallback() {
            public boolean onCreateActionMode(ActionModeInfo m, MenuBuilder b) { calls.add("create"); return true; }
            public boolean onPrepareActionMode(ActionModeInfo m, MenuBuilder b) { calls.add("prepare"); return false; }
            public boolean onActionItemClicked(ActionModeInfo m, android.view.MenuItem i) { calls.add("click"); return true; }
            public void onDestroyActionMode(ActionModeInfo m) { calls.add("destroy"); }
        };
        AppCompatDelegate delegate = new AppCompatDelegate(activity);
        ActionCallbackWrapper wrapper = new ActionCallbackWrapper(delegate, wrapped);
        // Records when the delegate reports the mode finished, which must come after destroy.
        delegate.callback = () -> calls.add("finished");
        // An action mode view in the content root gives ending the mode a view to hide.
        delegate.contentRoot.addView(delegate.actionModeView = new View(activity));
        delegate.actionMode = new ActionModeInfo(wrapper);
        // With an action mode set, updateBackCallback is expected to register a BackCallback.
        delegate.updateBackCallback();
        assertTrue(delegate.backCallback instanceof BackCallback);
        assertTrue(wrapper.onCreateActionMode(delegate.actionMode, null));
        assertFalse(wrapper.onPrepareActionMode(delegate.actionMode, null));
        assertTrue(wrapper.onActionItemClicked(delegate.actionMode, null));

        ((BackCallback) delegate.backCallback).onBackInvoked();
        // Back through the BackCallback above ends the mode: destroy, then finished. Idle lets any
        // posted fade step run; afterwards the mode, back callback and fade animation are cleared
        // and the view is GONE.
        idle();
        assertEquals(List.of("create", "prepare", "click", "destroy", "finished"), calls);
        assertNull(delegate.actionMode);
        assertNull(delegate.backCallback);
        assertEquals(View.GONE, delegate.actionModeView.getVisibility());
        assertNull(delegate.fadeAnimation);
    }

    @Test
    public void localesScrollIndicatorsAndHolders() {
        // Setting the app locales is expected to replace the process default LocaleList.
        LocaleHelper.setAppLocales(LocaleListCompat.forLanguageTags("fr-FR,en"));
        assertEquals("fr-FR,en", LocaleList.getDefault().toLanguageTags());
        Configuration config = new Configuration();
        // applyLocales writes the list into a Configuration, and getAppLocales reads the same list
        // back.
        LocaleHelper.applyLocales(config, LocaleListCompat.forLanguageTags("de"));
        assertEquals("de", LocaleHelper.getAppLocales(config).impl.toLanguageTags());

        // A controller without a dialog whose 100 by 100 scroll view holds a 1000 px child, so at
        // scroll position 0 it can scroll down but not up.
        DialogController controller = new DialogController(null);
        controller.scrollView = new ScrollView(activity);
        TextView tall = new TextView(activity);
        tall.setHeight(1000);
        controller.scrollView.addView(tall);
        controller.scrollView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        controller.scrollView.layout(0, 0, 100, 100);
        View up = new View(activity), down = new View(activity);
        // The runnable should make the up indicator INVISIBLE and keep the down indicator VISIBLE.
        new ViewRunnable(controller, up, down, 0).run();
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());

        ListenerViewModel model = new ListenerViewModel();
        // Clearing a new model should leave its callback list empty.
        model.onCleared();
        assertEquals(0, model.callbacks.size);
    }
}
