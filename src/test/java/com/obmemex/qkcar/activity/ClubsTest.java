/*
 * Robolectric tests of the club features: the club tab, search by name and by city, creating a
 * club with a cropped photo, club details with chat and membership, and the my-clubs lists. Setup
 * starts the stub server and registers a club owner. Each test signs in a fresh user through
 * signIn, builds server state with the club and join posts, and then drives the screens. Rows are
 * checked through the list adapter and against the stub Store, which is locked whenever it is read
 * directly.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.fragment.ClubFragment;
import com.obmemex.qkcar.util.SharedPreferencesUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ClubsTest {

    /**
     * A base-36 nanosecond stamp is appended to every name, address and city, so this test's rows
     * are told apart from those of other tests.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);
    /**
     * me is set by signIn and owner by setup; club and join take them as plain ids.
     */
    private String me, owner;

    @Before
    public void server() throws Exception {
        AppServer.start();
        owner = Session.register("owner" + tag + "@example.com", "secret1");
        Session.completeProfile(owner, "Owner " + tag);
    }

    @Test
    public void clubTabListsClubsWithMyJoinedState() throws Exception {
        String open = club(owner, "Open " + tag, "Xi'an");
        String joined = club(owner, "Joined " + tag, "Xi'an");
        String asked = club(owner, "Asked " + tag, "Xi'an");
        QKMainActivity main = signIn();
        // These memberships are made after sign-in because signIn sets me. asked stays pending
        // because it is never approved.
        join(me, joined, true);
        join(me, asked, false);

        PullToRefreshListView list = clubTab(main, "Open " + tag);
        // The row's state label shows join for a club not joined, exit for a member, and audit
        // while a request is pending.
        assertEquals(main.getString(R.string.club_join), state(list, "Open " + tag));
        assertEquals(main.getString(R.string.club_exit), state(list, "Joined " + tag));
        assertEquals(main.getString(R.string.audit), state(list, "Asked " + tag));
        synchronized (AppServer.store()) {
            Store st = AppServer.store();
            assertTrue(st.clubs.get(joined).members.contains(me) && st.clubs.get(asked).pending.contains(me));
            assertFalse(st.clubs.get(open).members.contains(me) || st.clubs.get(open).pending.contains(me));
        }
    }

    @Test
    public void clubListsEndTheirRefreshWhenTheServerRefusesAnExpiredToken() throws Exception {
        QKMainActivity main = signIn();
        // With an expired token the server refuses the list requests, and each list must still end
        // its refresh.
        SharedPreferencesUtils.putString(main, "token", "expired");
        clubTab(main, null);
        refreshed(clubs(main).getView().findViewById(R.id.club_pulllist), false);
        clubs(main).getView().findViewById(R.id.club_info).performClick();
        SearchClubActivity search = follow(main, SearchClubActivity.class);
        enter(search, R.id.search_info, "any");
        search.findViewById(R.id.search_change).performClick();
        // Waiting until the progress overlay is gone makes sure the search request has come back
        // before the list is checked.
        Async.until(() -> !SVProgressHUD.isShowing(search));
        refreshed(search.findViewById(R.id.search_pulllist), false);

        // The my-clubs screen has two tabs, MyClub_0 and MyClub_1, the second reached with
        // my_club_LA_btnb; both lists must end their refresh too.
        MyClubActivity my = fromMe(main, R.id.my_club, MyClubActivity.class);
        refreshed(list(my, "MyClub_0"), false);
        my.findViewById(R.id.my_club_LA_btnb).performClick();
        refreshed(list(my, "MyClub_1"), false);
    }

    @Test
    public void searchByNameOpensTheClubReadyToJoin() throws Exception {
        String id = club(owner, "Found " + tag, "Lanzhou");
        QKMainActivity main = signIn();
        clubTab(main, null);
        clubs(main).getView().findViewById(R.id.club_info).performClick();
        SearchClubActivity search = follow(main, SearchClubActivity.class);
        // The name is typed in lower case, so the search is expected to ignore case, and exactly
        // one row must match.
        enter(search, R.id.search_info, "found " + tag);
        search.findViewById(R.id.search_change).performClick();
        PullToRefreshListView list = waitForRow(search.getWindow().getDecorView(), "Found " + tag);
        assertEquals(1, count(list));

        tap(list, "Found " + tag);
        ClubDetailActivity detail = follow(search, ClubDetailActivity.class);
        Async.until(() -> text(detail, R.id.clubdel_club_name).equals("Found " + tag));
        // A user who is not a member sees the join label, and clicking it must leave a pending
        // request on the server.
        assertEquals(detail.getString(R.string.club_join), text(detail, R.id.clubdel_buttom));
        detail.findViewById(R.id.clubdel_buttom).performClick();
        Async.until(() -> pending(id, me));
    }

    @Test
    public void searchByCityLoadsTheNextPageBelowTheFirst() throws Exception {
        club(owner, "Port " + tag, "Port" + tag);
        // Twenty-one clubs in one city fill one page of 20 plus one more row. A club in another
        // city checks that a new search replaces the rows.
        for (int i = 0; i < 21; i++) {
            club(owner, "C" + i + " " + tag, "Town" + tag);
        }
        QKMainActivity main = signIn();
        clubTab(main, null);
        clubs(main).getView().findViewById(R.id.club_address).performClick();
        SearchClubActivity search = follow(main, SearchClubActivity.class);
        enter(search, R.id.search_info, "Town" + tag);
        search.findViewById(R.id.search_change).performClick();
        PullToRefreshListView list = waitForRow(search.getWindow().getDecorView(), "C20 " + tag);
        // The first page holds 20 rows including C20, and the pull below brings C0 as row 21, so
        // the last-created clubs come first.
        assertEquals(20, count(list));

        // The pull must add exactly one row, C0, after the 20 already shown.
        pull(list, true);
        Async.until(() -> count(list) == 21);
        assertEquals("the 21st row", 20, pos(list, "C0 " + tag));
        // Pausing and resuming the search screen, as after visiting a club, must not add repeated
        // rows; the next page is empty, so the count stays 21.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search); // away to a club and back
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(search);
        refreshed(list, true);
        assertEquals("page 3 is empty: no repeated rows", 21, count(list));
        // A new search by the other city must replace all rows with its single club.
        enter(search, R.id.search_info, "Port" + tag);
        search.findViewById(R.id.search_change).performClick();
        Async.until(() -> count(list) == 1 && pos(list, "Port " + tag) == 0);
    }

    @Test
    public void createClubFromTheFormWithACroppedAlbumPhotoThenItLists() throws Exception {
        QKMainActivity main = signIn();
        clubTab(main, null);
        clubs(main).getView().findViewById(R.id.club_creat).performClick();
        CreateClubActivity create = follow(main, CreateClubActivity.class);
        create.findViewById(R.id.title_righttv).performClick();
        // Sending the empty form is refused with the complete-the-data toast.
        assertEquals(create.getString(R.string.completedata), ShadowToast.getTextOfLatestToast());

        type(create, R.id.createclub_clubname, "Made " + tag);
        type(create, R.id.createclub_city, "Chengdu");
        type(create, R.id.createclub_address, "Riverside 8");
        type(create, R.id.createclub_abstract, "Night rides");
        type(create, R.id.createclub_fuzeren, "Wang");
        type(create, R.id.createclub_phone, "13911112222");
        create.findViewById(R.id.createclub_clubpic).performClick();
        // The photo dialog's first item must start an ACTION_PICK request. The picked image then
        // opens a crop request, and the test fills its EXTRA_OUTPUT file with a 300×300 JPEG as
        // the crop result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(create).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream f = new FileOutputStream(out)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, f);
        }
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
        // a later crop given up: the cropped photo stays the one to upload
        create.findViewById(R.id.createclub_clubpic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        create.findViewById(R.id.title_righttv).performClick();
        // Waits until the club is in the store and the overlay is closed; the form must then be
        // finishing.
        Async.until(() -> clubNamed("Made " + tag) != null && !SVProgressHUD.isShowing(create));
        assertTrue(create.isFinishing());

        synchronized (AppServer.store()) {
            Store.Club c = clubNamed("Made " + tag);
            // Every form field must reach the server, with the signed-in user as owner, and the
            // photo must be stored under a .jpg URL.
            assertEquals(me + " Chengdu Riverside 8 Night rides Wang 13911112222", c.userId + " " + c.city + " "
                    + c.address + " " + c.info + " " + c.createUser + " " + c.phone);
            assertTrue(c.url, c.url.endsWith(".jpg"));
        }
        // After returning to the main screen, the clubs list must show the new club already
        // joined, with the exit label.
        backTo(main);
        PullToRefreshListView list = waitForRow(clubs(main).getView(), "Made " + tag);
        assertEquals(main.getString(R.string.club_exit), state(list, "Made " + tag));
    }

    @Test
    public void clubDetailJoinsChatsOpensAMemberAndLeaves() throws Exception {
        String id = club(owner, "Detail " + tag, "Wuhan");
        String rider = Session.register("rider" + tag + "@example.com", "secret1");
        // The rider is an approved member besides the owner, so the member count shows 2.
        join(rider, id, true);
        QKMainActivity main = signIn();
        PullToRefreshListView list = clubTab(main, "Detail " + tag);

        tap(list, "Detail " + tag);
        ClubDetailActivity detail = follow(main, ClubDetailActivity.class);
        Async.until(() -> text(detail, R.id.clubdel_club_name).equals("Detail " + tag));
        assertEquals("Wuhan", text(detail, R.id.clubdel_club_city));
        assertEquals(detail.getString(R.string.club_member) + "(2)", text(detail, R.id.clubdel_club_num));
        // A non-member gets no chat button: title_threebt is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.title_threebt).getVisibility());
        detail.findViewById(R.id.clubdel_buttom).performClick();
        // Asking to join turns the button to audit. The server must then hold a pending request
        // and a last message of type 1 to the owner naming the club and this user.
        Async.until(() -> detail.getString(R.string.audit).equals(text(detail, R.id.clubdel_buttom)));
        Async.until(() -> pending(id, me));
        synchronized (AppServer.store()) {
            Store.Msg m = AppServer.store().messages.get(AppServer.store().messages.size() - 1);
            assertEquals(owner + " 1 " + id + " " + me, m.toUserId + " " + m.type + " " + m.clubId + " " + m.userId);
        }
        // Approving the request directly on the server makes this user a member without any screen
        // involved.
        Session.post("userpassOrNoPassUserJoinClub", "userJoinClub.club.id", id, "userJoinClub.user.id", me,
                "userJoinClub.status", "1");

        backTo(main);
        Async.until(() -> main.getString(R.string.club_exit).equals(state(list, "Detail " + tag)));
        tap(list, "Detail " + tag);
        ClubDetailActivity member = follow(main, ClubDetailActivity.class);
        GridView grid = member.findViewById(R.id.clubdel_club_gridview);
        // There are now three members: the owner, the rider and this user.
        Async.until(() -> grid.getAdapter().getCount() == 3);
        member.findViewById(R.id.title_threebt).performClick();
        ChatActivity chat = follow(member, ChatActivity.class);
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
        // The input bar is found by position: the third child of the content root's first child,
        // which holds the text field first and the send button second.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2);
        ((EditText) bar.getChildAt(0)).setText("Ride at nine?");
        bar.getChildAt(1).performClick();
        // The message must land in the conversation named "club" plus the club id, sent from this
        // user.
        EMMessage sent = EMChatManager.getInstance().getMessages("club" + id).get(0);
        assertEquals(me + ": Ride at nine?", sent.getFrom() + ": " + sent.getBody());

        // Grid item 1 must be the rider, whose id the opened screen receives as personId.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(rider, shadowOf(member).getNextStartedActivity().getStringExtra("personId"));
        // Leaving must remove this user from the members and turn the button back to join.
        member.findViewById(R.id.clubdel_buttom).performClick();
        Async.until(() -> {
            synchronized (AppServer.store()) {
                return !AppServer.store().clubs.get(id).members.contains(me);
            }
        });
        assertEquals(member.getString(R.string.club_join), text(member, R.id.clubdel_buttom));
    }

    @Test
    public void clubDetailChatWaitsForTheClubAndTheOwnerStaysAMember() throws Exception {
        QKMainActivity main = signIn();
        String gone = club(owner, "Gone " + tag, "Jinan");
        join(me, gone, true);
        club(me, "Own " + tag, "Jinan");
        PullToRefreshListView list = clubTab(main, "Gone " + tag);
        synchronized (AppServer.store()) {
            // The club is removed from the store after the list shows it. The chat button on its
            // detail screen must then open nothing.
            AppServer.store().clubs.remove(gone);
        }
        tap(list, "Gone " + tag);
        ClubDetailActivity left = follow(main, ClubDetailActivity.class);
        left.findViewById(R.id.title_threebt).performClick();
        assertNull(shadowOf(left).getNextStartedActivity());

        tap(list, "Own " + tag);
        ClubDetailActivity own = follow(main, ClubDetailActivity.class);
        Async.until(() -> text(own, R.id.clubdel_club_name).equals("Own " + tag));
        // For a club this user created, the button must show exit after a click, so the owner
        // stays a member.
        own.findViewById(R.id.clubdel_buttom).performClick();
        Async.until(() -> own.getString(R.string.club_exit).equals(text(own, R.id.clubdel_buttom)));
    }

    @Test
    public void myClubsListsAllWithMyStateAndThoseICreatedWithTheirStatus() throws Exception {
        String other = club(owner, "Theirs " + tag, "Hefei");
        QKMainActivity main = signIn();
        join(me, other, true);
        String mine = club(me, "Mine " + tag, "Hefei");
        String review = club(me, "Review " + tag, "Hefei");
        synchronized (AppServer.store()) {
            // Setting status to "0" must make this club show the audit label in the created tab,
            // while Mine shows audit_through.
            AppServer.store().clubs.get(review).status = "0";
        }
        MyClubActivity my = fromMe(main, R.id.my_club, MyClubActivity.class);

        // The all-clubs tab shows joined and created clubs alike, both with the exit label.
        PullToRefreshListView all = waitForRow(tab(my, "MyClub_0"), "Theirs " + tag);
        assertEquals(my.getString(R.string.club_exit), state(all, "Theirs " + tag));
        assertEquals(my.getString(R.string.club_exit), state(all, "Mine " + tag));
        my.findViewById(R.id.my_club_LA_btnb).performClick();
        PullToRefreshListView created = waitForRow(tab(my, "MyClub_1"), "Mine " + tag);
        // The created tab lists only this user's two clubs.
        assertEquals(2, count(created));
        assertEquals(my.getString(R.string.audit_through), state(created, "Mine " + tag));
        assertEquals(my.getString(R.string.audit), state(created, "Review " + tag));
        tap(created, "Mine " + tag);
        ClubDetailActivity detail = follow(my, ClubDetailActivity.class);
        assertEquals(mine, detail.getIntent().getStringExtra("club.id"));
        // Opened from the created tab, the detail carries the club id as club.id and shows the
        // chat button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_threebt).getVisibility());
    }

    // ---- helpers ----

    private QKMainActivity signIn() throws Exception {
        // Sets me, so tests must call signIn before passing me to club or join.
        me = Session.register("me" + tag + "@example.com", "secret1");
        Session.completeProfile(me, "Me " + tag);
        return Session.signIn("me" + tag + "@example.com", "secret1");
    }

    private static String club(String owner, String name, String city) throws Exception {
        // Creates a club for the given owner through the server's save post, with fixed info,
        // address, phone and creator, and returns the new id from the reply.
        return Session.post("usersaveClubByUser", "club.user.id", owner, "club.name", name, "club.city", city,
                "club.info", "Sunday rides", "club.address", "Park gate", "club.phone", "13800000001",
                "club.createUser", "Lee").getString("id");
    }

    private static void join(String user, String club, boolean approved) throws Exception {
        // Sends the join request; when approved is true it is then accepted with status 1,
        // otherwise it stays pending.
        Session.post("userjoinClub", "userJoinClub.user.id", user, "userJoinClub.club.id", club);
        if (approved) {
            Session.post("userpassOrNoPassUserJoinClub", "userJoinClub.club.id", club, "userJoinClub.user.id", user,
                    "userJoinClub.status", "1");
        }
    }

    private static boolean pending(String club, String user) {
        synchronized (AppServer.store()) {
            return AppServer.store().clubs.get(club).pending.contains(user);
        }
    }

    /**
     * Scans the store by exact name and returns null when nothing matches, which the polls above
     * rely on.
     */
    private static Store.Club clubNamed(String name) {
        synchronized (AppServer.store()) {
            for (Store.Club c : AppServer.store().clubs.values()) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }
    }

    private static ClubFragment clubs(QKMainActivity main) {
        // The clubs fragment is found under the tag QK_3.
        return (ClubFragment) fragment(main, "QK_3");
    }

    /** Community tab, then its clubs tab; waits for the row named (if any). */
    private static PullToRefreshListView clubTab(QKMainActivity main, String name) {
        // With a null name it only opens the tab and returns null.
        View clubs = community(main, R.id.com_main_LA_btnd, "QK_3");
        return name == null ? null : waitForRow(clubs, name);
    }

    /** The club list under root, once it shows the club named. */
    private static PullToRefreshListView waitForRow(View root, String name) {
        View ptr = root.findViewById(R.id.club_pulllist);
        // Tries the club, action and search list ids in turn, so the same helper works on any
        // screen that uses one of them.
        ptr = ptr != null ? ptr : root.findViewById(R.id.action_pulllist);
        ptr = ptr != null ? ptr : root.findViewById(R.id.search_pulllist);
        PullToRefreshListView list = (PullToRefreshListView) ptr;
        // Polls until the row appears, so callers can check rows right after this returns.
        Async.until(() -> pos(list, name) >= 0);
        return list;
    }

    /** The club's row, found through the list's own adapter; -1 if absent. */
    private static int pos(PullToRefreshListView list, String name) {
        // Compares each row's name text in order and returns the first exact match.
        for (int i = 0; i < count(list); i++) {
            if (name.equals(text(row(list, i), R.id.item_club_texttv))) {
                return i;
            }
        }
        return -1;
    }

    private static String state(PullToRefreshListView list, String name) {
        int i = pos(list, name);
        // Returns null when the club has no row, so an assertion shows the missing row rather than
        // throwing.
        return i < 0 ? null : text(row(list, i), R.id.item_club_typetv);
    }

    private static void tap(PullToRefreshListView list, String name) {
        clickRow(list, pos(list, name));
    }

    /** The user comes back to the main screen: it pauses and resumes (its fragments with it). */
    private static void backTo(Activity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }
}
