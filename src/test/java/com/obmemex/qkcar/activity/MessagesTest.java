/*
 * Exercises the Info tab: club join requests listed as messages and answered from their detail
 * screen, the message list's refresh when the server refuses the account, and chat unread counts
 * and sent text in the conversation list. Data is seeded through Session calls and the chat
 * manager before sign-in, views are driven by clicks, and outcomes are read from the server's
 * store under its lock or from list adapters. Async.until waits out the server round trips.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.model.Messageitem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void server() {
        AppServer.start();
    }

    /** Approves ("pass") or refuses the message in row i of the Info tab's message list. */
    private static MessageDelActivity answer(QKMainActivity main, PullToRefreshListView list, int i, int button) {
        clickRow(list, i);
        MessageDelActivity del = follow(main, MessageDelActivity.class);
        // The chosen button must be visible before it is pressed, so a screen missing it fails
        // here rather than on the click.
        assertEquals(View.VISIBLE, del.findViewById(button).getVisibility());
        del.findViewById(button).performClick();
        ok();
        return del;
    }

    @Test
    public void clubOwnerApprovesOneJoinRequestAndRefusesAnother() throws Exception {
        String owner = Session.register("ms15@example.com", "secret1");
        // The club id comes from the server's reply, so the join requests below point at this
        // club.
        String clubId = Session.post("usersaveClubByUser", "club.user.id", owner, "club.name", "Lake riders")
                .getString("id");
        String ann = Session.register("ms15a@example.com", "secret1");
        String bob = Session.register("ms15b@example.com", "secret1");
        Session.post("userjoinClub", "userJoinClub.club.id", clubId, "userJoinClub.user.id", ann);
        Session.post("userjoinClub", "userJoinClub.club.id", clubId, "userJoinClub.user.id", bob);
        QKMainActivity main = Session.signIn("ms15@example.com", "secret1");
        main.findViewById(R.id.qkmain_tab_info).performClick();
        // The sub-tab button can be found only once the Info tab's view is built.
        Async.until(() -> main.findViewById(R.id.info_LA_btnb) != null);
        main.findViewById(R.id.info_LA_btnb).performClick();
        // Info_1 is the message sub-tab; its list fills from the server in the background.
        PullToRefreshListView list = tab(main, "Info_1").findViewById(R.id.message_pulllist);
        // Both join requests must be listed before rows are addressed by position.
        Async.until(() -> count(list) == 2);
        assertEquals(bob, ((Messageitem) list.getRefreshableView().getItemAtPosition(1)).getUserId());
        assertEquals(main.getString(R.string.message_tip_untreated), text(row(list, 1), R.id.item_message_RLB_type));

        // Each answer waits for its screen to finish before the next row is opened.
        MessageDelActivity pass = answer(main, list, 1, R.id.messagedel_pass);
        Async.until(pass::isFinishing);
        MessageDelActivity refuse = answer(main, list, 0, R.id.messagedel_refuse);
        Async.until(refuse::isFinishing);
        // End state: one requester joined, the other did not, and no request is left pending.
        synchronized (AppServer.store()) {
            Store.Club club = AppServer.store().clubs.get(clubId);
            assertTrue(club.members.contains(ann) && !club.members.contains(bob) && club.pending.isEmpty());
        }
    }

    @Test
    public void theMessageListEndsItsRefreshWhenTheServerRefusesIt() throws Exception {
        String id = Session.register("ms17@example.com", "secret1");
        QKMainActivity main = Session.signIn("ms17@example.com", "secret1");
        main.findViewById(R.id.qkmain_tab_info).performClick();
        Async.until(() -> main.findViewById(R.id.info_LA_btnb) != null);
        main.findViewById(R.id.info_LA_btnb).performClick();
        PullToRefreshListView list = tab(main, "Info_1").findViewById(R.id.message_pulllist);
        Session.without(id, () -> refreshed(list, false)); // the account is gone from the server
    }

    /**
     * Depth-first search of a view tree, the root included; returns the first view of the type in
     * child order, or null when none matches. The chat screen's input and send button are found
     * this way, by type rather than by id.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void unreadChatShowsOnTheBadgeAndASentTextJoinsTheConversationList() throws Exception {
        String friend = Session.register("ch16b@example.com", "secret1");
        Session.register("ch16@example.com", "secret1");
        String me = AppServer.store().userByName("ch16@example.com").id;
        // The friend logs in to the chat service and sends a text before this user signs in, so it
        // is waiting as one unread message.
        EMChatManager.getInstance().login(friend, "secret1", new EMCallBack() {
            public void onSuccess() {
            }

            public void onProgress(int progress, String status) {
            }

            public void onError(int code, String message) {
            }
        });
        EMChatManager.getInstance().sendTextMessage(me, false, "Ride tonight?");
        QKMainActivity main = Session.signIn("ch16@example.com", "secret1");
        main.findViewById(R.id.qkmain_tab_info).performClick();
        Async.until(() -> "1".equals(text(main, R.id.unread_msg_number))
                && main.findViewById(R.id.unread_msg_number).isShown());
        ListView chats = (ListView) fragment(main, "Info_0").getView();
        // A conversation row reads the other user, two spaces and the unread count in brackets,
        // then the last message on a new line.
        assertEquals(friend + "  (1)\nRide tonight?", chats.getAdapter().getItem(0));

        chats.performItemClick(null, 0, 0);
        // The main screen is paused before the chat opens and resumed after it finishes, as on a
        // device; the checks below rely on what that resume refreshes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ChatActivity chat = follow(main, ChatActivity.class);
        find(chat.getWindow().getDecorView(), EditText.class).setText("On my way");
        find(chat.getWindow().getDecorView(), Button.class).performClick();
        chat.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Idling the main looper runs the work posted by the resume before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // With the conversation read, the badge is gone and the row shows the sent text without a
        // count.
        assertEquals(View.GONE, main.findViewById(R.id.unread_msg_number).getVisibility());
        assertEquals(friend + "\nOn my way", chats.getAdapter().getItem(0));
    }
}
