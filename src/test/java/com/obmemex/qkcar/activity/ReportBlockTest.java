package com.obmemex.qkcar.activity;

import static com.obmemex.qkcar.activity.MeTabTest.follow;
import static com.obmemex.qkcar.activity.MeTabTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.model.Communityitem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ReportBlockTest {

    @Before
    public void server() {
        AppServer.start();
    }

    private static String rider(String name, String post) throws Exception {
        String id = Session.register(name, "secret1");
        Session.post("userpostFriendCircle", "type", "1", "friendCircle.msg",
                Base64.getEncoder().encodeToString(post.getBytes(StandardCharsets.UTF_8)), "friendCircle.user.id", id,
                "apptoken", "");
        return id;
    }

    private static ListView list(View root, int id) {
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The feed's row showing that post, as the list draws it; null when the feed has none. */
    static View feedRow(QKMainActivity main, String msg) {
        ListView feed = list(main.getSupportFragmentManager().findFragmentByTag("QK_0").getView(), R.id.community_pulllist);
        ListAdapter a = feed.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Communityitem && msg.equals(((Communityitem) a.getItem(i)).getMsg())) {
                return a.getView(i, null, feed);
            }
        }
        return null;
    }

    static View openFeedAt(QKMainActivity main, String msg) {
        main.findViewById(R.id.qkmain_tab_community).performClick();
        Async.until(() -> main.getSupportFragmentManager().findFragmentByTag("QK_0") != null
                && main.getSupportFragmentManager().findFragmentByTag("QK_0").getView() != null
                && feedRow(main, msg) != null);
        return feedRow(main, msg);
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportFromAFeedRowIsStoredByTheServer() throws Exception {
        String bad = rider("rp17b@example.com", "Selling scooters cheap, DM me");
        String me = Session.register("rp17@example.com", "secret1");
        QKMainActivity main = Session.signIn("rp17@example.com", "secret1");
        openFeedAt(main, "Selling scooters cheap, DM me").findViewById(R.id.item_community_RLB_reporttv).performClick();
        ok();
        ReportActivity report = follow(main, ReportActivity.class);
        assertEquals(bad, report.getIntent().getStringExtra("bereport"));
        report.findViewById(R.id.report_button).performClick();
        assertEquals(report.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.report_info)).setText("Spam");
        report.findViewById(R.id.report_button).performClick();

        Async.until(() -> shown(report.getString(R.string.feedback_ok)));
        synchronized (AppServer.store()) {
            Store.Note n = AppServer.store().reports.get(AppServer.store().reports.size() - 1);
            assertEquals(me + "|" + bad + "|Spam", n.userId + "|" + n.beUserId + "|" + n.info);
        }
    }

    @Test
    public void blockedRidersPostsLeaveTheFeedUntilUnblockedFromTheMeTab() throws Exception {
        String other = rider("bl18b@example.com", "Sunset loop at the lake");
        QKMainActivity main = MeTabTest.openMe("bl18@example.com");
        String me = AppServer.store().userByName("bl18@example.com").id;
        openFeedAt(main, "Sunset loop at the lake").findViewById(R.id.item_community_RLB_blacktv).performClick();
        ok();
        Async.until(() -> shown(main.getString(R.string.community_blacksuc))
                && feedRow(main, "Sunset loop at the lake") == null);
        synchronized (AppServer.store()) {
            assertTrue(AppServer.store().blocks.get(me).contains(other));
        }

        main.findViewById(R.id.qkmain_tab_me).performClick();
        MeTabTest.meView(main).findViewById(R.id.my_myblock_RL).performClick();
        UnBlockActivity unblock = follow(main, UnBlockActivity.class);
        ListView blocked = list(unblock.getWindow().getDecorView(), R.id.myblock_pulllist);
        ListAdapter rows = ((HeaderViewListAdapter) blocked.getAdapter()).getWrappedAdapter();
        Async.until(() -> rows.getCount() == 1);
        View row = rows.getView(0, null, blocked);
        assertEquals("bl18b@example.com", ((TextView) row.findViewById(R.id.item_blocklist_name)).getText().toString());
        row.findViewById(R.id.item_blocklist_unblock).performClick();
        Async.until(() -> rows.getCount() == 0);
        synchronized (AppServer.store()) {
            assertFalse(AppServer.store().blocks.get(me).contains(other));
        }
    }
}
