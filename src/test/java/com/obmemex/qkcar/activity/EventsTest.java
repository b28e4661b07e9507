/*
 * Robolectric tests drive the event screens (the events tab, search, my events, creating an event,
 * its detail and its participants) against the stub server. Each test object has its own base-36
 * suffix n, which goes into login names and titles so rows from other tests never match. Events
 * are seeded through "usersavePartByUser" with a fixed address, dates, phone and creator. A row is
 * read as "title / join text". Tests sign in, open the events tab of the community screen, wait
 * with Async.until, and compare the screens with the Store.Part recorded on the server.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.model.QkactiDelimglist;
import com.obmemex.qkcar.model.Qkactivityitem;
import com.obmemex.qkcar.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;
import testsupport.Session;

/** Events: the list tab, search, my events, creating one, its detail and its participants. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * JUnit builds a new object for each test, so each test gets its own suffix.
     */
    private final String n = Long.toString(System.nanoTime(), 36);

    @Before
    public void server() {
        AppServer.start();
    }

    @Test
    public void eventsTabListsTheEventsAndAsksForTheProfileBeforeAnyButton() throws Exception {
        // A newly seeded event already reads "1 joined".
        seed(Session.register("owner" + n, "secret1"), "Lake ride " + n, "Hangzhou");
        // The profile is left incomplete, so every gated control must raise the profile alert.
        QKMainActivity main = signIn("rider" + n, false);
        View tab = community(main, R.id.com_main_LA_btnc, "QK_2");
        PullToRefreshListView list = tab.findViewById(R.id.qkactivity_pulllist);
        Async.until(() -> rows(list).contains("Lake ride " + n + " / 1 joined"));

        for (int id : new int[] {R.id.qkactivity_creat, R.id.qkactivity_address, R.id.qkactivity_info}) {
            // Reset before each click so alert() reads that click's dialog.
            ShadowDialog.reset();
            tab.findViewById(id).performClick();
            assertEquals(str(R.string.tip_perfect), alert());
        }
        ShadowDialog.reset();
        tap(list, "Lake ride " + n);
        assertEquals(str(R.string.tip_perfect), alert());
        // Neither the buttons nor the row may start a screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchFindsEventsByTitleAPageAtATimeAndByCity() throws Exception {
        String owner = Session.register("owner" + n, "secret1");
        // Twenty-one matching events give a first page of twenty and one more on the next page.
        for (int i = 1; i <= 21; i++) {
            seed(owner, "Dawn" + n + " #" + i, "Elsewhere");
        }
        seed(owner, "Dusk ride", "Wuxi" + n);
        QKMainActivity main = signIn("rider" + n, true);
        View tab = community(main, R.id.com_main_LA_btnc, "QK_2");

        tab.findViewById(R.id.qkactivity_info).performClick();
        SearchActActivity byTitle = follow(main, SearchActActivity.class);
        // The lower-case query still finds the "Dawn" titles, so title search ignores case.
        PullToRefreshListView list = search(byTitle, "dawn" + n);
        Async.until(() -> rows(list).size() == 20);
        assertTrue(rows(list).contains("Dawn" + n + " #21 / 1 joined"));
        pull(list, true);
        Async.until(() -> rows(list).size() == 21);
        // Newest first: #21 is on page one, and #1 arrives last at index 20.
        assertEquals("Dawn" + n + " #1 / 1 joined", rows(list).get(20));
        search(byTitle, "dawn" + n + " #2");
        // Matching is by substring: "#2" matches #2, #20 and #21, so three rows.
        Async.until(() -> rows(list).size() == 3);

        tab.findViewById(R.id.qkactivity_address).performClick();
        SearchActActivity byCity = follow(main, SearchActActivity.class);
        // The city is typed in upper case yet matches "Wuxi", so city search ignores case too.
        PullToRefreshListView cities = search(byCity, "WUXI" + n);
        Async.until(() -> rows(cities).size() == 1);
        assertEquals("Dusk ride / 1 joined", rows(cities).get(0));
    }

    @Test
    public void myEventsShowAllEventsAndTheOnesICreated() throws Exception {
        String me = Session.register("rider" + n, "secret1");
        Session.completeProfile(me, "Rider " + n);
        String mine = seed(me, "Mine " + n, "Ningbo");
        seed(Session.register("owner" + n, "secret1"), "Theirs " + n, "Ningbo");
        QKMainActivity main = Session.signIn("rider" + n, "secret1");
        MyQKactActivity my = fromMe(main, R.id.my_myactivity_RL, MyQKactActivity.class);

        PullToRefreshListView all = list(my, "MyQkAct_0");
        Async.until(() -> rows(all).contains("Mine " + n + " / 1 joined") && rows(all).contains("Theirs " + n + " / 1 joined"));
        my.findViewById(R.id.my_club_LA_btnb).performClick();
        PullToRefreshListView created = list(my, "MyQkAct_1");
        // Only the signed-in rider's event appears in the created tab.
        Async.until(() -> rows(created).size() == 1);
        assertEquals("Mine " + n + " / 1 joined", rows(created).get(0));
        tap(created, "Mine " + n);
        Intent detail = shadowOf(my).getNextStartedActivity();
        // The detail screen is started with the event passed as a Qkactivityitem under "QKAct".
        assertEquals(mine, ((Qkactivityitem) detail.getSerializableExtra("QKAct")).getId());
    }

    @Test
    public void myEventsLoadTheNextPageBelowTheFirst() throws Exception {
        String me = Session.register("rider" + n, "secret1");
        Session.completeProfile(me, "Rider " + n);
        for (int i = 1; i <= 11; i++) {
            seed(me, "Mine" + n + " #" + i, "Ningbo");
        }
        MyQKactActivity my = fromMe(Session.signIn("rider" + n, "secret1"), R.id.my_myactivity_RL, MyQKactActivity.class);
        PullToRefreshListView all = list(my, "MyQkAct_0");
        // These lists page by ten, unlike search's twenty, so eleven events leave #1 for the
        // second page.
        Async.until(() -> rows(all).size() == 10);
        pull(all, true);
        Async.until(() -> rows(all).contains("Mine" + n + " #1 / 1 joined"));
        assertTrue(rows(all).contains("Mine" + n + " #11 / 1 joined"));
        my.findViewById(R.id.my_club_LA_btnb).performClick();
        PullToRefreshListView created = list(my, "MyQkAct_1");
        Async.until(() -> rows(created).size() == 10);
        pull(created, true);
        Async.until(() -> rows(created).size() == 11);
    }

    @Test
    public void eventListsEndTheirRefreshWhenTheServerRefusesAnExpiredToken() throws Exception {
        QKMainActivity main = signIn("rider" + n, true);
        // Overwriting the stored token after sign-in makes every later request carry a token the
        // server refuses.
        SharedPreferencesUtils.putString(main, "token", "expired");
        View tab = community(main, R.id.com_main_LA_btnc, "QK_2");
        // Every list must still end its refresh when its load is refused.
        refreshed(tab.findViewById(R.id.qkactivity_pulllist), false);
        tab.findViewById(R.id.qkactivity_info).performClick();
        refreshed(search(follow(main, SearchActActivity.class), "dawn"), false);
        MyQKactActivity my = fromMe(main, R.id.my_myactivity_RL, MyQKactActivity.class);
        refreshed(list(my, "MyQkAct_0"), false);
        my.findViewById(R.id.my_club_LA_btnb).performClick();
        refreshed(list(my, "MyQkAct_1"), false);
    }

    @Test
    public void createAnEventThroughItsDialogsAndAPhotoThenItLists() throws Exception {
        QKMainActivity main = signIn("rider" + n, true);
        View tab = community(main, R.id.com_main_LA_btnc, "QK_2");
        tab.findViewById(R.id.qkactivity_creat).performClick();
        CreateActActivity create = follow(main, CreateActActivity.class);
        create.findViewById(R.id.title_righttv).performClick();
        // Saving an empty form shows a toast, not a dialog.
        assertEquals(str(R.string.completedata), ShadowToast.getTextOfLatestToast());

        // The title is typed with surrounding spaces; part() later finds it by the exact title
        // without them, so the saved title is trimmed.
        type(create, R.id.createact_actname, "  Night ride " + n + " ");
        type(create, R.id.createact_city, "Xiamen");
        type(create, R.id.createact_address, "Ring Road 1");
        type(create, R.id.createact_phone, "13900001111");
        type(create, R.id.createact_faburen, "Ann");
        // DatePicker months start at zero, so month 4 is saved as "2030-5-1", with no zero
        // padding.
        date(create, R.id.createact_starttime, 2030, 4, 1);
        date(create, R.id.createact_endtime, 2030, 4, 2);
        GridView grid = create.findViewById(R.id.createact_gridview);
        grid.performItemClick(null, 0, 0);
        // The picker is not run. Its parameter object is taken from the intent, given a real photo
        // path, and returned as RESULT_OK, just as the picker would.
        Intent pick = next(create, PhotoPickActivity.class);
        CameraSdkParameterInfo info = (CameraSdkParameterInfo) pick.getSerializableExtra("extra_camerasdk_parameter");
        info.getImage_list().add(photo());
        Bundle b = new Bundle();
        b.putSerializable("extra_camerasdk_parameter", info);
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtras(b));

        create.findViewById(R.id.title_righttv).performClick();
        Async.until(() -> part("Night ride " + n) != null);
        Store.Part p = part("Night ride " + n);
        // City, address, dates, phone and creator are compared as one joined string.
        assertEquals("Xiamen|Ring Road 1|2030-5-1|2030-5-2|13900001111|Ann", p.city + "|" + p.address + "|"
                + p.beginDate + "|" + p.endDate + "|" + p.phone + "|" + p.createUser);
        assertTrue(p.url.endsWith(".jpg"));
        PullToRefreshListView list = tab.findViewById(R.id.qkactivity_pulllist);
        // The tab does not refresh by itself, so the test pulls from the top to see the new event.
        pull(list, false);
        Async.until(() -> rows(list).contains("Night ride " + n + " / 1 joined"));
    }

    @Test
    public void detailJoinsCommentsAndLeavesWithTheCountFollowing() throws Exception {
        String owner = Session.register("owner" + n, "secret1");
        seed(owner, "Hill ride " + n, "Fuzhou");
        QKActiDelActivity detail = openDetail("Hill ride " + n);
        // The signed-in rider's id is found by login name, since openDetail registers that rider.
        String me = AppServer.store().userByName("rider" + n).id;
        Async.until(() -> text(detail, R.id.actdel_city).equals("Fuzhou"));
        // These values are the fixed ones that seed() sends.
        assertEquals("Road 9|2030-6-1|13700000000|Bo", text(detail, R.id.actdel_address) + "|"
                + text(detail, R.id.actdel_begin) + "|" + text(detail, R.id.actdel_phone) + "|"
                + text(detail, R.id.actdel_createuser));
        assertEquals(str(R.string.people_list) + "(1)", text(detail, R.id.actdel_num));

        detail.findViewById(R.id.actdel_buttom).performClick();
        // Joining raises the participant count from 1 to 2 and switches the button to the leave
        // text.
        Async.until(() -> text(detail, R.id.actdel_num).endsWith("(2)"));
        assertEquals(str(R.string.act_exit), text(detail, R.id.actdel_buttom));
        assertTrue(part("Hill ride " + n).joined.contains(me));

        detail.findViewById(R.id.actdel_send).performClick();
        // Sending an empty comment only shows a toast.
        assertEquals(str(R.string.content_hint_empty), ShadowToast.getTextOfLatestToast());
        enter(detail, R.id.actdel_comment, "Count me in");
        detail.findViewById(R.id.actdel_send).performClick();
        android.view.ViewGroup comments = detail.findViewById(R.id.actdel_discuss);
        // Comments are added as child views of a plain group, one per comment.
        Async.until(() -> comments.getChildCount() == 1);
        assertEquals("Count me in", text(comments.getChildAt(0), R.id.item_actiondetail_RLA_desc));
        assertEquals(me, part("Hill ride " + n).comments.get(0).userId);

        detail.findViewById(R.id.actdel_buttom).performClick();
        // Leaving drops the count back to 1 and restores the join text.
        Async.until(() -> text(detail, R.id.actdel_num).endsWith("(1)"));
        assertEquals(str(R.string.act_join), text(detail, R.id.actdel_buttom));
        assertFalse(part("Hill ride " + n).joined.contains(me));

        ((GridView) detail.findViewById(R.id.actdel_gridview)).performItemClick(null, 0, 0);
        // The first picture in the grid is the creator's and opens the owner's home.
        assertEquals(owner, shadowOf(detail).getNextStartedActivity().getStringExtra("personId"));
    }

    @Test
    public void participantsShowNamesAndOpenThatPersonsHome() throws Exception {
        String owner = Session.register("owner" + n, "secret1");
        Session.completeProfile(owner, "Owner " + n);
        seed(owner, "Sea ride " + n, "Dalian");
        QKActiDelActivity detail = openDetail("Sea ride " + n);
        Async.until(() -> text(detail, R.id.actdel_num).endsWith("(1)"));
        detail.findViewById(R.id.actdel_num).performClick();
        QKActivityPeople people = follow(detail, QKActivityPeople.class);

        ListView lv = people.findViewById(R.id.qkactivitypeople_lv);
        View row = lv.getAdapter().getView(0, null, lv);
        // One participant: the owner, shown by the profile name.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Owner " + n, text(row, R.id.item_people_name));
        lv.performItemClick(row, 0, 0);
        Intent home = next(people, PersonalHomeActivity.class);
        assertEquals(owner, home.getStringExtra("personId"));
        // The participants screen gets its list as a serializable ArrayList of QkactiDelimglist
        // under "people".
        assertEquals(owner, ((ArrayList<QkactiDelimglist>) people.getIntent().getSerializableExtra("people")).get(0).getUserId());
    }

    // ---- helpers ----

    private static String seed(String userId, String title, String city) throws Exception {
        // Seeds an event for the given user with fixed address, dates, phone and creator, and
        // returns the id from the server's JSON answer.
        return Session.post("usersavePartByUser", "part.user.id", userId, "part.title", title, "part.city", city,
                "part.address", "Road 9", "part.beginDate", "2030-6-1", "part.endDate", "2030-6-2",
                "part.phone", "13700000000", "part.createUser", "Bo").getString("id");
    }

    /**
     * Finds the first Part with exactly this title under the store lock, or null if none has it.
     */
    private static Store.Part part(String title) {
        synchronized (AppServer.store()) {
            for (Store.Part p : AppServer.store().parts.values()) {
                if (p.title.equals(title)) {
                    return p;
                }
            }
            return null;
        }
    }

    /**
     * Registers the login name with the shared password. When asked, it also completes the profile
     * with the login as display name, then signs in.
     */
    private QKMainActivity signIn(String name, boolean complete) throws Exception {
        String id = Session.register(name, "secret1");
        if (complete) {
            Session.completeProfile(id, name);
        }
        return Session.signIn(name, "secret1");
    }

    private QKActiDelActivity openDetail(String title) throws Exception {
        // Always signs in "rider" plus n with a complete profile, so the detail is not gated.
        QKMainActivity main = signIn("rider" + n, true);
        PullToRefreshListView list = community(main, R.id.com_main_LA_btnc, "QK_2")
                .findViewById(R.id.qkactivity_pulllist);
        // Waits for the seeded row, taps it, and returns the detail screen that this started.
        Async.until(() -> rows(list).contains(title + " / 1 joined"));
        tap(list, title);
        return follow(main, QKActiDelActivity.class);
    }

    /** The rows as "title / join text". */
    private static List<String> rows(PullToRefreshListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = row(list, i);
            // Rows without a title view are skipped, so only event rows are collected.
            if (row.findViewById(R.id.qkacti_club) != null) {
                rows.add(text(row, R.id.qkacti_club) + " / " + text(row, R.id.qkacti_people));
            }
        }
        return rows;
    }

    private static void tap(PullToRefreshListView list, String title) {
        // Clicks the first row whose title matches exactly; a missing title fails the test.
        for (int i = 0; i < count(list); i++) {
            if (title.equals(text(row(list, i), R.id.qkacti_club))) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static PullToRefreshListView search(SearchActActivity s, String words) {
        enter(s, R.id.search_info, words);
        s.findViewById(R.id.search_change).performClick();
        // Returns the screen's single result list, so a later search on the same screen refills
        // the same list.
        return s.findViewById(R.id.search_pulllist);
    }

    private static void date(Activity a, int row, int year, int month, int day) {
        a.findViewById(row).performClick();
        // The click opens a date dialog, taken here as the latest dialog shown.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real picture file, as the picker would return it. */
    private String photo() throws Exception {
        // The suffix n in the name keeps files apart per test.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + n + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 40 by 30 bitmap encoded as JPEG at quality 90 gives a real readable image file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }
}
