/*
 * Covers reporting and blocking riders from the community feed of the signed-in main screen, with
 * the server's store checked for each result. Riders are seeded with one post each; feedRow finds
 * a post's row by its message, and openFeedAt opens the feed and waits for that row. Reports are
 * sent through the report screen; blocks hide the post from the feed and are undone from the Me
 * tab's block list, including one unblock the server refuses.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.model.Communityitem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

    /**
     * Registers a rider and seeds one feed post by them; returns their user id.
     */
    private static String rider(String name, String post) throws Exception {
        String id = Session.register(name, "secret1");
        Session.seedPost(id, post);
        return id;
    }

    /** The feed's row showing that post, as the list draws it; null when the feed has none. */
    static View feedRow(QKMainActivity main, String msg) {
        ListView feed = ((PullToRefreshListView) fragment(main, "QK_0").getView().findViewById(R.id.community_pulllist))
                .getRefreshableView();
        // getView with no view to reuse binds a new row for the item, so a row can be returned
        // even when it is not on screen.
        ListAdapter a = feed.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Communityitem && msg.equals(((Communityitem) a.getItem(i)).getMsg())) {
                return a.getView(i, null, feed);
            }
        }
        return null;
    }

    /**
     * Opens the first community tab and waits until the feed has a row with the post.
     */
    static View openFeedAt(QKMainActivity main, String msg) {
        community(main, 0, "QK_0");
        Async.until(() -> feedRow(main, msg) != null);
        return feedRow(main, msg);
    }

    @Test
    public void reportFromAFeedRowIsStoredByTheServer() throws Exception {
        String bad = rider("rp17b@example.com", "Selling scooters cheap, DM me");
        String me = Session.register("rp17@example.com", "secret1");
        QKMainActivity main = Session.signIn("rp17@example.com", "secret1");
        openFeedAt(main, "Selling scooters cheap, DM me").findViewById(R.id.item_community_RLB_reporttv).performClick();
        ok();
        ReportActivity report = follow(main, ReportActivity.class);
        // The report screen gets the poster's id in the bereport extra.
        assertEquals(bad, report.getIntent().getStringExtra("bereport"));
        report.findViewById(R.id.report_button).performClick();
        // An empty report is refused with the feedback_empty toast.
        assertEquals(report.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        enter(report, R.id.report_info, "Spam");
        report.findViewById(R.id.report_button).performClick();

        Async.until(() -> shown(report.getString(R.string.feedback_ok)));
        synchronized (AppServer.store()) {
            // The newest report is the last in the list.
            Store.Note n = AppServer.store().reports.get(AppServer.store().reports.size() - 1);
            assertEquals(me + "|" + bad + "|Spam", n.userId + "|" + n.beUserId + "|" + n.info);
        }
    }

    @Test
    public void blockedRidersPostsLeaveTheFeedUntilUnblockedFromTheMeTab() throws Exception {
        String other = rider("bl18b@example.com", "Sunset loop at the lake");
        QKMainActivity main = openMe("bl18@example.com");
        String me = AppServer.store().userByName("bl18@example.com").id;
        openFeedAt(main, "Sunset loop at the lake").findViewById(R.id.item_community_RLB_blacktv).performClick();
        ok();
        // The toast and the post leaving the feed are awaited together, without a manual refresh.
        Async.until(() -> shown(main.getString(R.string.community_blacksuc))
                && feedRow(main, "Sunset loop at the lake") == null);
        synchronized (AppServer.store()) {
            assertTrue(AppServer.store().blocks.get(me).contains(other));
        }

        UnBlockActivity unblock = fromMe(main, R.id.my_myblock_RL, UnBlockActivity.class);
        PullToRefreshListView blocked = unblock.findViewById(R.id.myblock_pulllist);
        Async.until(() -> count(blocked) == 1);
        // Two pull-downs, each waiting for the HUD to close; the count staying 1 shows that a
        // refresh replaces rows rather than adding them.
        for (int i = 0; i < 2; i++) {
            pull(blocked, true);
            Async.until(() -> !SVProgressHUD.isShowing(unblock));
        }
        assertEquals(1, count(blocked));
        Session.without(other, () -> { // a refused unblock closes its dialog
            row(blocked, 0).findViewById(R.id.item_blocklist_unblock).performClick();
            Async.until(() -> !SVProgressHUD.isShowing(unblock));
        });
        // The row is fetched again after the refused attempt, so it matches the list as it now
        // stands.
        View row = row(blocked, 0);
        assertEquals("bl18b@example.com", text(row, R.id.item_blocklist_name));
        row.findViewById(R.id.item_blocklist_unblock).performClick();
        Async.until(() -> count(blocked) == 0);
        synchronized (AppServer.store()) {
            assertFalse(AppServer.store().blocks.get(me).contains(other));
        }
    }
}
