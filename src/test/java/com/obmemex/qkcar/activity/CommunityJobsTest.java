/*
 * Robolectric tests drive the community screens (feed, post detail, composing, personal homes,
 * rankings, follows and collections) against a stub server that is started before each test. They
 * check what the screens show and also what the server's Store recorded. Each test registers its
 * own riders and seeds posts, follows, likes or collections through Session calls. It then signs
 * in to get a QKMainActivity and walks the screens with the Screens helpers, using Async.until to
 * wait for server answers to reach the views. Every read or write of Store here holds the store's
 * monitor. Failures are simulated by taking a post out of the Store or by hiding a rider with
 * Session.without.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.PreviewActivity;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    /**
     * One password shared by every rider registered here; sign-in always pairs it with the rider's
     * stored name.
     */
    private static final String PWD = "secret1";
    /**
     * Reassigned before each test from the running stub server, and locked around every access.
     */
    private Store store;

    @Before
    public void server() {
        // start() also returns the server's base address, which the profile gate test prefixes to
        // an upload path.
        AppServer.start();
        store = AppServer.store();
    }

    @Test
    public void feedPagesLikesAndFollowsThePoster() throws Exception {
        // Eleven posts with a page size of ten means the first load shows rows for posts 10 down
        // to 1, newest first, and post 0 is left for the next page.
        String poster = rider("Poe");
        for (int i = 0; i < 11; i++) {
            Session.seedPost(poster, "ride " + i);
        }
        String me = rider("Mia");
        PullToRefreshListView feed = feed(Session.signIn(name(me), PWD));
        assertEquals(10, count(feed));
        assertEquals("ride 10", text(row(feed, 0), R.id.item_community_info));
        // Pulling from the end fetches page two, whose single post "ride 0" lands at index 10.
        pull(feed, true);
        Async.until(() -> count(feed) == 11);
        assertEquals("ride 0", text(row(feed, 10), R.id.item_community_info));

        // The id is looked up before clicking because row 0 is the newest post, "ride 10".
        String postId = idOf(poster, "ride 10");
        row(feed, 0).findViewById(R.id.item_community_RLB_likeiv).performClick();
        // The like count shown in the row goes from 0 to 1, and the Store is then checked for the
        // same like.
        Async.until(() -> "1".equals(text(row(feed, 0), R.id.item_community_RLB_liketv)));
        synchronized (store) {
            assertTrue(store.posts.get(postId).likes.contains(me));
        }
        // A second tap on the same icon withdraws the like, so the count returns to "0".
        row(feed, 0).findViewById(R.id.item_community_RLB_likeiv).performClick();
        Async.until(() -> "0".equals(text(row(feed, 0), R.id.item_community_RLB_liketv)));

        // following reloads the first page (a slip re-appended the last page loaded instead)
        row(feed, 0).findViewById(R.id.item_community_attention).performClick();
        Async.until(() -> text(row(feed, 0), R.id.item_community_attention).equals(str(R.string.actioned)));
        // Ten rather than the eleven loaded before shows that the list was replaced by page one,
        // not appended to.
        assertEquals(10, count(feed));
        synchronized (store) {
            assertTrue(store.follows.get(me).contains(poster));
        }
        // Tapping again unfollows; the label returns to the add text and the Store drops the
        // poster.
        row(feed, 0).findViewById(R.id.item_community_attention).performClick();
        Async.until(() -> text(row(feed, 0), R.id.item_community_attention).equals(str(R.string.addaction)));
        synchronized (store) {
            assertFalse(store.follows.get(me).contains(poster));
        }
    }

    @Test
    public void refusedLikeAndFeedCloseTheDialogAndEndThePull() throws Exception {
        String poster = rider("Rex");
        Session.seedPost(poster, "soon gone");
        String postId = idOf(poster, "soon gone");
        String me = rider("Amy");
        // The same main activity is passed to likeRefused so that it can watch that screen's
        // progress HUD.
        QKMainActivity main = Session.signIn(name(me), PWD);
        PullToRefreshListView feed = feed(main);
        likeRefused(main, feed, postId, me);
        refusedPull(feed, me);
    }

    @Test
    public void profileGateShowsItsDialogUntilTheProfileIsSaved() throws Exception {
        Session.seedPost(rider("Gil"), "gate");
        // Registered directly rather than through rider(), so the profile is not completed and the
        // gate stays closed.
        String me = Session.register("una" + System.nanoTime() + "@example.com", PWD);
        Session.post("userupdateUserInfo", "user.id", me, "user.userName", "Una", "user.sex", "男",
                "user.phone", "13800000000");
        synchronized (store) {
            // Points the rider's picture at a path under the server's upload base; the gate is
            // then expected to stay shut until the signature is saved.
            store.users.get(me).url = AppServer.start() + "upload/none.jpg";
        }
        // A controller is built from the signed-in activity's intent so the test can later run
        // this screen through pause and resume.
        ActivityController<QKMainActivity> main = Robolectric.buildActivity(QKMainActivity.class,
                Session.signIn(name(me), PWD).getIntent()).setup();
        PullToRefreshListView feed = feed(main.get());
        clickRow(feed, 0);
        assertEquals(str(R.string.tip_perfect), alert());
        // Cleared so that the next alert() reads the dialog raised by the like tap, not the one
        // from the row tap.
        ShadowAlertDialog.reset();
        row(feed, 0).findViewById(R.id.item_community_RLB_likeiv).performClick();
        assertEquals(str(R.string.tip_perfect), alert());
        // Neither gated tap may start another screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        MyDetailActivity detail = fromMe(main.get(), R.id.my_RLA, MyDetailActivity.class);
        type(detail, R.id.my_detail_signatureRL, "Rides at night");
        Async.until(() -> text(detail, R.id.my_detail_signatureRL_signature).length() > 0);
        detail.findViewById(R.id.title_righttv).performClick();
        // The "isprefect" preference turns true once the save of the profile succeeds.
        Async.until(() -> SharedPreferencesUtils.getBoolean(detail, "isprefect", false));
        synchronized (store) {
            assertEquals("Rides at night", store.users.get(me).myInfo);
        }
        // The gate is retried only after a lifecycle round trip; the row tap must then open the
        // post detail.
        main.pause().resume();
        main.get().findViewById(R.id.qkmain_tab_community).performClick();
        clickRow(feed, 0);
        follow(main.get(), ComDetailActivity.class);
    }

    @Test
    public void postDetailListsCommentsTakesOneAndCollects() throws Exception {
        String poster = rider("Dee");
        Session.seedPost(poster, "detail");
        String postId = idOf(poster, "detail");
        // One comment is seeded by the poster, so the detail list starts with exactly one comment
        // row.
        Session.post("useraddDiscuss", "discuss.user.id", poster, "discuss.friendCircle.id", postId,
                "discuss.info", "first!");
        String me = rider("Cal");
        QKMainActivity main = Session.signIn(name(me), PWD);
        clickRow(feed(main), 0);
        ComDetailActivity detail = follow(main, ComDetailActivity.class);
        PullToRefreshListView comments = detail.findViewById(R.id.comdetail_pulllist);
        Async.until(() -> count(comments) == 1);
        // Position 1 of the wrapped adapter renders the post itself rather than a comment, which
        // is how the post text and its comment counter are read.
        View head = comments.getRefreshableView().getAdapter().getView(1, null, comments.getRefreshableView());
        assertEquals("detail", text(head, R.id.item_community_info));
        assertEquals("first!", text(row(comments, 0), R.id.item_comment_info));

        enter(detail, R.id.comdetail_edit, "nice ride");
        detail.findViewById(R.id.comdetail_send).performClick();
        Async.until(() -> count(comments) == 2);
        assertEquals("nice ride", text(row(comments, 1), R.id.item_comment_info));
        // head is the view fetched before sending; reading "2" from it shows the counter was
        // updated in place.
        assertEquals("2", text(head, R.id.item_community_RLB_commenttv));
        detail.findViewById(R.id.title_righttv).performClick();
        Async.until(() -> text(detail, R.id.title_righttv).equals(str(R.string.collected)));
        synchronized (store) {
            // Index 1 is the comment sent from the screen, after the seeded "first!".
            assertEquals(me, store.posts.get(postId).comments.get(1).userId);
            assertTrue(store.collections.get(me).contains(postId));
        }
    }

    @Test
    public void newPostWithAPhotoHeadsTheFeedAndEmptyIsRefused() throws Exception {
        // Two small PNG files are written to the public pictures folder so the photo picker has at
        // least two entries to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (String name : new String[] {"a.png", "b.png"}) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, name));
        }
        String me = rider("Pat");
        QKMainActivity main = Session.signIn(name(me), PWD);
        PullToRefreshListView feed = feed(main);
        main.findViewById(R.id.community_post).performClick();
        // The request is only peeked, so follow can still take the compose screen. The intent is
        // kept to hand the compose result back to the main screen at the end.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        MyPostActivity compose = follow(main, MyPostActivity.class);
        compose.findViewById(R.id.title_righttv).performClick();
        // Saving with no text is refused with an alert.
        assertEquals(str(R.string.content_hint_empty), alert());

        GridView grid = compose.findViewById(R.id.mypost_gridview);
        grid.performItemClick(null, 0, 0);
        Activity pick = follow(compose, PhotoPickActivity.class);
        // The picker's list has no id here, so it is reached as the first child of the first child
        // of the content view.
        ListView photos = (ListView) ((ViewGroup) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Async.until(() -> photos.getAdapter().getCount() >= 2);
        photos.performItemClick(null, 0, 0);
        photos.performItemClick(null, 1, 1);
        ((ViewGroup) photos.getParent()).getChildAt(1).performClick();
        answer(compose, pick);
        // The grid holds three cells for the two picked photos, so it keeps one extra cell.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        Activity preview = follow(compose, PreviewActivity.class);
        ((ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        answer(compose, preview);
        assertEquals(2, grid.getAdapter().getCount());

        enter(compose, R.id.mypost_edit, "new wheels");
        compose.findViewById(R.id.title_righttv).performClick();
        Async.until(compose::isFinishing);
        // The compose screen's result code is delivered to the main screen through the intent kept
        // earlier, with no data.
        shadowOf(main).receiveResult(started, shadowOf(compose).getResultCode(), null);
        Async.until(() -> "new wheels".equals(text(row(feed, 0), R.id.item_community_info)));
        View posted = row(feed, 0);
        // The row is measured at an exact width of 1080 pixels so its picture grid computes a
        // column width; a positive width shows the grid laid out columns.
        posted.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        assertTrue(((GridView) posted.findViewById(R.id.item_community_pic)).getColumnWidth() > 0);
        String postId = idOf(me, "new wheels");
        synchronized (store) {
            // One photo was left after the removal, and the server stored exactly that one.
            assertEquals(1, store.posts.get(postId).photos.size());
        }
    }

    @Test
    public void myPostsListsAndDeletes() throws Exception {
        String me = rider("Ray");
        Session.seedPost(me, "keep");
        Session.seedPost(me, "drop");
        MyRelaActivity mine = fromMe(Session.signIn(name(me), PWD), R.id.my_myrela_RL, MyRelaActivity.class);
        PullToRefreshListView list = mine.findViewById(R.id.my_act_pulllist);
        Async.until(() -> count(list) == 2);
        String dropId = idOf(me, "drop");
        // In this list the attention button deletes the post; row 0 is "drop", the newer of the
        // two.
        row(list, 0).findViewById(R.id.item_community_attention).performClick();
        Async.until(() -> count(list) == 1);
        assertEquals("keep", text(row(list, 0), R.id.item_community_info));
        synchronized (store) {
            assertFalse(store.posts.containsKey(dropId));
        }
        // Loading my posts as a rider the server no longer knows must still end the pull.
        refusedPull(list, me);
    }

    @Test
    public void myCollectionListsAndUncollects() throws Exception {
        String poster = rider("Kit");
        Session.seedPost(poster, "worth keeping");
        String postId = idOf(poster, "worth keeping");
        String me = rider("Lou");
        Session.post("useraddCollection", "collection.user.id", me, "collection.friendCircle.id", postId);
        MyCollectionActivity mine = fromMe(Session.signIn(name(me), PWD), R.id.my_mycollection_RL,
                MyCollectionActivity.class);
        PullToRefreshListView list = mine.findViewById(R.id.my_act_pulllist);
        Async.until(() -> count(list) == 1);
        assertEquals("worth keeping", text(row(list, 0), R.id.item_community_info));
        // Here the attention button removes the collection, so the list empties.
        row(list, 0).findViewById(R.id.item_community_attention).performClick();
        Async.until(() -> count(list) == 0);
        synchronized (store) {
            assertFalse(store.collections.get(me).contains(postId));
        }
    }

    @Test
    public void personalHomeFromTheRankingFollowsAndChats() throws Exception {
        String star = rider("Sol");
        Session.seedPost(star, "home post");
        String me = rider("Ivy");
        QKMainActivity main = Session.signIn(name(me), PWD);
        // Tab 0 of the rankings lists riders by fans; the star's row there opens the star's home.
        PullToRefreshListView fans = ranking(main, 0);
        clickRow(fans, rowOf(fans, display(star)));
        PersonalHomeActivity home = follow(main, PersonalHomeActivity.class);
        PullToRefreshListView posts = home.findViewById(R.id.qkpersonhome_pulllist);
        Async.until(() -> count(posts) == 1);
        assertEquals(display(star), text(home, R.id.person_name));
        // No one follows the star yet, so the fan count reads "0".
        assertEquals("0", text(home, R.id.person_fensi));
        row(posts, 0).findViewById(R.id.item_community_RLB_likeiv).performClick();
        Async.until(() -> {
            synchronized (store) {
                return store.posts.get(idOf(star, "home post")).likes.contains(me);
            }
        });
        pull(posts, false); // the screen loads its posts more than once as it opens
        Async.until(() -> "1".equals(text(row(posts, 0), R.id.item_community_RLB_liketv)));

        // one tap follows (a slip made the first tap only install the listener)
        home.findViewById(R.id.person_focus).performClick();
        // One tap turns the fan count from "0" to "1" and changes the button label.
        Async.until(() -> "1".equals(text(home, R.id.person_fensi)));
        assertEquals(str(R.string.actioned), text(home, R.id.person_focus));
        synchronized (store) {
            assertTrue(store.follows.get(me).contains(star));
        }
        home.findViewById(R.id.person_focus).performClick();
        Async.until(() -> "0".equals(text(home, R.id.person_fensi)));

        home.findViewById(R.id.person_chat).performClick();
        Intent chat = next(home, ChatActivity.class);
        // The chat screen is addressed by the star's user id, not by the display name.
        assertEquals(star, chat.getStringExtra("userId"));

        // Opening the signed-in rider's own home from the same ranking must refuse chatting with
        // an alert and start nothing.
        clickRow(fans, rowOf(fans, display(me)));
        PersonalHomeActivity own = follow(main, PersonalHomeActivity.class);
        own.findViewById(R.id.person_chat).performClick();
        assertEquals(str(R.string.Cant_chat_with_yourself), alert());
        assertNull(shadowOf(own).getNextStartedActivity());
    }

    @Test
    public void personalHomeComesBackAtPageOneAndEndsRefusals() throws Exception {
        String star = rider("Zed");
        for (int i = 0; i < 11; i++) {
            Session.seedPost(star, "z" + i);
        }
        String me = rider("Eve");
        QKMainActivity main = Session.signIn(name(me), PWD);
        PullToRefreshListView fans = ranking(main, 0);
        clickRow(fans, rowOf(fans, display(star)));
        // Built rather than followed so the test can drive the home screen's lifecycle.
        ActivityController<PersonalHomeActivity> home = build(main, PersonalHomeActivity.class);
        PullToRefreshListView posts = home.get().findViewById(R.id.qkpersonhome_pulllist);
        Async.until(() -> count(posts) == 10);
        Thread.sleep(300); // it loads its posts twice as it opens: let the second answer land
        Async.until(() -> count(posts) == 10);
        pull(posts, true);
        Async.until(() -> count(posts) == 11);
        // A full stop and restart brings the list back to page one: eleven rows become ten.
        home.pause().stop().restart().start().resume();
        Async.until(() -> count(posts) == 10);
        // Row 0 holds the newest post, "z10".
        likeRefused(home.get(), posts, idOf(star, "z10"), me);
        // The star is hidden, since this screen loads the star's posts, not the signed-in rider's.
        refusedPull(posts, star);
        pull(posts, true);
        Async.until(() -> count(posts) == 11);
        home.get().findViewById(R.id.person_focus).performClick(); // following reloads page 1 too
        Async.until(() -> count(posts) == 10);
    }

    @Test
    public void myFollowsAndFansThatFailCloseTheDialogAndEndThePull() throws Exception {
        String gone = rider("Gus");
        String me = rider("Hal");
        // Hal follows Gus and Gus follows Hal, so both the follows tab and the fans tab contain
        // the rider who is later hidden.
        Session.post("useraddFocus", "friend.user.id", me, "friend.beuser.id", gone);
        Session.post("useraddFocus", "friend.user.id", gone, "friend.beuser.id", me);
        QKMainActivity main = Session.signIn(name(me), PWD);
        Session.without(gone, () -> { // the server fails on a rider it no longer has
            MyFocusActivity focus = fromMe(main, R.id.my_action, MyFocusActivity.class);
            // The follows tab loads first; the wait only needs the progress HUD to close after the
            // failure.
            list(focus, "Action_0");
            Async.until(() -> !SVProgressHUD.isShowing(focus));
            focus.findViewById(R.id.action_LA_btnb).performClick();
            list(focus, "Action_1");
            Async.until(() -> !SVProgressHUD.isShowing(focus));
            // After switching to fans, a pull without the signed-in rider must also end.
            refusedPull(list(focus, "Action_1"), me);
        });
    }

    @Test
    public void myFollowsAndFansOpenTheirHomes() throws Exception {
        String followed = rider("Ned");
        String fan = rider("Fay");
        String me = rider("Oz");
        Session.post("useraddFocus", "friend.user.id", me, "friend.beuser.id", followed);
        Session.post("useraddFocus", "friend.user.id", fan, "friend.beuser.id", me);
        MyFocusActivity focus = fromMe(Session.signIn(name(me), PWD), R.id.my_action, MyFocusActivity.class);
        PullToRefreshListView follows = list(focus, "Action_0");
        Async.until(() -> count(follows) == 1);
        // The follows tab shows the followed rider's display name.
        assertEquals(display(followed), text(row(follows, 0), R.id.item_actiondetail_RLA_name));
        focus.findViewById(R.id.action_LA_btnb).performClick();
        PullToRefreshListView fans = list(focus, "Action_1");
        Async.until(() -> count(fans) == 1);
        clickRow(fans, 0);
        // The fan's home is opened with the fan's id in "personId".
        assertEquals(fan, follow(focus, PersonalHomeActivity.class).getIntent().getStringExtra("personId"));
    }

    @Test
    public void rankingsListEveryRiderBestFirstByFansLikesAndPosts() throws Exception {
        String a = rider("Ace");
        String b = rider("Bo");
        String me = rider("Cy");
        Session.seedPost(b, "one");
        Session.seedPost(b, "two");
        // Bo and Cy both follow Ace, so Ace has two fans. Bo's post "one" gets one like from Ace,
        // and Bo has two posts. This gives the expected counts {2, 1, 2} with leaders Ace, Bo, Bo.
        Session.post("useraddFocus", "friend.user.id", b, "friend.beuser.id", a);
        Session.post("useraddFocus", "friend.user.id", me, "friend.beuser.id", a);
        Session.post("useraddTopForFriend", "userId", a, "friendId", idOf(b, "one"));
        QKMainActivity main = Session.signIn(name(me), PWD);
        int users;
        synchronized (store) {
            // Taken from the Store at this moment, so every rider registered so far must appear in
            // each ranking.
            users = store.users.size();
        }
        String[] counts = {"2", "1", "2"};
        String[] best = {display(a), display(b), display(b)};
        int[] label = {R.string.rank_fans, R.string.rank_likes, R.string.rank_posts};
        for (int tab = 0; tab < 3; tab++) {
            PullToRefreshListView list = ranking(main, tab);
            assertEquals(users, count(list));
            int i = rowOf(list, best[tab]);
            // The description is the tab's label string formatted with the leader's count.
            assertEquals(main.getString(label[tab], counts[tab]), text(row(list, i), R.id.item_actiondetail_RLA_desc));
            // The signed-in rider, with no fans, likes or posts, must rank below the leader.
            assertTrue(i < rowOf(list, display(me)));
            // Adjacent rows must never rise: each number is at least the one below it.
            for (int j = 1; j < users; j++) {
                assertTrue(number(list, j - 1) >= number(list, j));
            }
        }
    }

    // ---- helpers ----

    /** Likes row 0 (that post) while the server has lost the post: the dialog closes and liking goes on. */
    private void likeRefused(Activity a, PullToRefreshListView list, String postId, String me) {
        // The removed Post object is kept and put back later, so the second like lands on the same
        // object the wait inspects.
        Store.Post p;
        synchronized (store) {
            p = store.posts.remove(postId);
        }
        row(list, 0).findViewById(R.id.item_community_RLB_likeiv).performClick();
        // With the post gone the server refuses the like; the wait shows the progress HUD still
        // closes.
        Async.until(() -> !SVProgressHUD.isShowing(a));
        synchronized (store) {
            store.posts.put(postId, p);
        }
        row(list, 0).findViewById(R.id.item_community_RLB_likeiv).performClick();
        Async.until(() -> {
            synchronized (store) {
                return p.likes.contains(me);
            }
        });
    }

    /** Pulls the list down while the server no longer knows that rider: the refusal ends the pull. */
    private void refusedPull(PullToRefreshListView list, String userId) throws Exception {
        // refreshed(list, false) runs while the rider is hidden, so the server fails the load.
        Session.without(userId, () -> refreshed(list, false));
    }


    /**
     * Registers a rider with a unique e-mail login and completes the profile with a display name
     * made of the given name plus the new id, so names never clash between tests; returns the
     * server's id.
     */
    private static String rider(String userName) throws Exception {
        String id = Session.register(userName + System.nanoTime() + "@example.com", PWD);
        Session.completeProfile(id, userName + id);
        return id;
    }

    /**
     * The display name shown in lists, as opposed to the login name.
     */
    private String display(String userId) {
        synchronized (store) {
            return store.users.get(userId).userName;
        }
    }

    /** Community tab, then Ranking, then one of its three tabs, loaded. */
    private static PullToRefreshListView ranking(QKMainActivity main, int tab) {
        // Opens the community tab's ranking page, then clicks the button for the tab: indexes 0, 1
        // and 2 map to btna, btnb and btnc.
        community(main, R.id.com_main_LA_btnb, "QK_1")
                .findViewById(new int[] {R.id.ranking_LA_btna, R.id.ranking_LA_btnb, R.id.ranking_LA_btnc}[tab]).performClick();
        PullToRefreshListView list = list(main, "Rank_" + tab);
        // Waits until at least one row has arrived, then returns the list for tag "Rank_" plus the
        // index.
        Async.until(() -> count(list) > 0);
        return list;
    }

    /** The ranking row whose name is that user's. */
    private static int rowOf(PullToRefreshListView list, String userName) {
        // Names in ranking rows carry a prefix ending in ". ", so only the ending is matched. The
        // first match wins, and an absent rider fails the test.
        for (int i = 0; i < count(list); i++) {
            if (text(row(list, i), R.id.item_actiondetail_RLA_name).endsWith(". " + userName)) {
                return i;
            }
        }
        throw new AssertionError(userName + " not ranked");
    }

    private static int number(PullToRefreshListView list, int i) {
        // Every non-digit is stripped from the row description, so its digits are read as one
        // number.
        return Integer.parseInt(text(row(list, i), R.id.item_actiondetail_RLA_desc).replaceAll("\\D", ""));
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void answer(Activity to, Activity finished) {
        // The finished screen must already be finishing. Its result code and intent go back
        // through the next request the starting screen recorded.
        assertTrue(finished.isFinishing());
        ShadowActivity.IntentForResult req = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(req.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private String name(String userId) {
        synchronized (store) {
            // The login name, which sign-in expects.
            return store.users.get(userId).name;
        }
    }

    /**
     * A linear search over all posts under the store lock. It returns the first post matching both
     * author and text, or null if none does.
     */
    private String idOf(String userId, String msg) {
        synchronized (store) {
            for (Store.Post p : store.posts.values()) {
                if (p.userId.equals(userId) && p.msg.equals(msg)) {
                    return p.id;
                }
            }
        }
        return null;
    }

    /** The community tab's feed, loaded. */
    private static PullToRefreshListView feed(QKMainActivity main) {
        // Waits for at least one row before returning, so callers can index row 0 straight away.
        PullToRefreshListView feed = community(main, 0, "QK_0").findViewById(R.id.community_pulllist);
        Async.until(() -> count(feed) > 0);
        return feed;
    }
}
