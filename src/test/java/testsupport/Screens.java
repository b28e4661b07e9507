package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.activity.QKMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stub.server.AppServer;

/** Going through the app's screens, tabs, lists and dialogs as the user does. */
public final class Screens {

    private Screens() {
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A TextView's text; null while there is no such view. */
    public static String text(View root, int id) {
        TextView v = root.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static void enter(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The intent of the screen `from` starts next, once it has started one; checks its class. */
    public static Intent next(Activity from, Class<?> screen) {
        Async.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The screen `from` started next, built and shown. */
    public static <T extends Activity> ActivityController<T> build(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(from, screen)).setup();
    }

    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return build(from, screen).get();
    }

    public static Fragment fragment(FragmentActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view of the fragment under that tag, once it shows. */
    public static View tab(FragmentActivity a, String tag) {
        Async.until(() -> fragment(a, tag) != null && fragment(a, tag).isVisible());
        return fragment(a, tag).getView();
    }

    /** The pull list of the fragment under that tag, once it shows. */
    public static PullToRefreshListView list(FragmentActivity a, String tag) {
        return tab(a, tag).findViewById(R.id.action_pulllist);
    }

    /** The community tab, then its tab behind that button (0: the one it opens on); returns that tab's view. */
    public static View community(QKMainActivity main, int button, String tag) {
        main.findViewById(R.id.qkmain_tab_community).performClick();
        View community = tab(main, "QKMain_1");
        if (button != 0) {
            community.findViewById(button).performClick();
        }
        return tab(main, tag);
    }

    /** The Me tab, once it shows the user's name, then one of its entries; returns the screen that starts. */
    public static <T extends Activity> T fromMe(QKMainActivity main, int entry, Class<T> screen) {
        main.findViewById(R.id.qkmain_tab_me).performClick();
        View me = tab(main, "QKMain_3");
        Async.until(() -> !text(me, R.id.my_LLA_name).isEmpty());
        me.findViewById(entry).performClick();
        return follow(main, screen);
    }

    /** Signs a new rider in (profile complete, an address stored) and opens the Me tab once it shows the name. */
    public static QKMainActivity openMe(String name) throws Exception {
        String id = Session.register(name, "secret1");
        Session.completeProfile(id, "Rider " + name);
        synchronized (AppServer.store()) {
            AppServer.store().users.get(id).address = "12 Harbour Road";
        }
        QKMainActivity main = Session.signIn(name, "secret1");
        main.findViewById(R.id.qkmain_tab_me).performClick();
        Async.until(() -> ("Rider " + name).equals(text(main, R.id.my_LLA_name)));
        return main;
    }

    /** The latest alert's message. */
    public static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Whether a status HUD with that text has been shown (a later HUD may have replaced it since). */
    public static boolean shown(String status) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
            if (v instanceof TextView && status.equals(((TextView) v).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Taps OK on the latest alert and waits until it has closed. */
    public static void ok() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Async.until(() -> !d.isShowing());
    }

    /** Taps a form row and answers its text dialog. */
    public static void type(Activity a, int row, String value) {
        a.findViewById(row).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(value);
        ok();
    }

    /** How many rows the list's adapter holds (its pull header and footer left out). */
    public static int count(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** Row i as the list's adapter builds it. */
    public static View row(PullToRefreshListView list, int i) {
        ListView lv = list.getRefreshableView();
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    public static void clickRow(PullToRefreshListView list, int i) {
        ListView lv = list.getRefreshableView();
        lv.performItemClick(row(list, i), i + lv.getHeaderViewsCount(), i);
    }

    /** What releasing a pull down (or up, for the next page) calls: the list's own refresh listener. */
    @SuppressWarnings("unchecked")
    public static void pull(PullToRefreshListView list, boolean up) throws Exception {
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
        if (up) {
            l.onPullUpToRefresh(list);
        } else {
            l.onPullDownToRefresh(list);
        }
    }

    /** A pull released with the list showing it refreshes, as a drag does; waits until the screen ends the refresh. */
    public static void refreshed(PullToRefreshListView list, boolean up) throws Exception {
        list.setRefreshing(false);
        pull(list, up);
        Async.until(() -> !list.isRefreshing());
    }
}
