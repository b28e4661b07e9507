/*
 * Runs the feedback, leave-word and after-sales screens against the stub AppServer. Each test
 * signs in a fresh rider through openMe and opens SettingActivity from the "QKMain_3" tab. It then
 * walks from screen to screen with follow, which takes the next started intent, checks its class
 * and builds that screen. Empty fields are checked through the latest toast. Stored data is
 * checked by waiting for the success HUD and then reading the last Note in the matching Store
 * list.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.obmemex.balanceqkcar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

    @Before
    public void server() {
        // Runs before each test, because openMe registers and signs in through the stub server and
        // the forms post to it.
        AppServer.start();
    }

    /**
     * Each test passes its own name, so the later userByName lookup points at the rider that test
     * created.
     */
    private static SettingActivity settings(String name) throws Exception {
        QKMainActivity main = openMe(name);
        tab(main, "QKMain_3").findViewById(R.id.title_threebt).performClick();
        return follow(main, SettingActivity.class);
    }

    /**
     * The toast is read right after the click with no looper run, so this only fits toasts shown
     * directly by the click handler, such as the empty-field checks.
     */
    private static void send(Activity a, int button, int toast) {
        a.findViewById(button).performClick();
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the store's monitor, the same lock openMe holds while it edits a user. An empty list
     * would throw here, which is why the tests wait for the success HUD before calling this.
     */
    private static Store.Note last(java.util.List<Store.Note> notes) {
        synchronized (AppServer.store()) {
            return notes.get(notes.size() - 1);
        }
    }

    @Test
    public void feedbackNeedsTextAndContactAndIsStoredByTheServer() throws Exception {
        SettingActivity settings = settings("fb12@example.com");
        settings.findViewById(R.id.setting_feedback).performClick();
        FeedbackActivity feedback = follow(settings, FeedbackActivity.class);
        // With both fields empty the text message comes first; with only the text filled, the
        // contact message follows. The order of these checks matters.
        send(feedback, R.id.feedback_button, R.string.feedback_empty);
        enter(feedback, R.id.feedback_fankui, "The brake squeaks");
        send(feedback, R.id.feedback_button, R.string.feedback_phoneempty);
        enter(feedback, R.id.feedback_lianxi, "13800000012");
        // A plain click, because success arrives later as a status HUD rather than a toast.
        feedback.findViewById(R.id.feedback_button).performClick();

        // shown also finds a HUD that a later one has since replaced.
        Async.until(() -> shown(feedback.getString(R.string.feedback_ok)));
        Store.Note n = last(AppServer.store().feedback);
        // The three fields are joined with "|" so that one assert reports all of them on a
        // mismatch.
        assertEquals(AppServer.store().userByName("fb12@example.com").id + "|The brake squeaks|13800000012",
                n.userId + "|" + n.info + "|" + n.phone);
    }

    @Test
    public void leaveWordFromAfterSalesNeedsTextAndIsStoredByTheServer() throws Exception {
        SettingActivity settings = settings("lw13@example.com");
        settings.findViewById(R.id.setting_aftersaleservice).performClick();
        AfterActivity after = follow(settings, AfterActivity.class);
        after.findViewById(R.id.after_LL_btnb).performClick();
        LeaveWordActivity leave = follow(after, LeaveWordActivity.class);
        send(leave, R.id.leaveword_button, R.string.feedback_empty);
        enter(leave, R.id.leaveword_fankui, "Call me about the charger");
        leave.findViewById(R.id.leaveword_button).performClick();

        Async.until(() -> shown(leave.getString(R.string.feedback_ok)));
        // Leave-word notes land in the yijian list, not in feedback.
        Store.Note n = last(AppServer.store().yijian);
        assertEquals(AppServer.store().userByName("lw13@example.com").id + "|Call me about the charger",
                n.userId + "|" + n.info);
    }

    @Test
    public void afterSalesListsProblemsChatsWithServiceAndCalls() throws Exception {
        SettingActivity settings = settings("as14@example.com");
        settings.findViewById(R.id.setting_aftersaleservice).performClick();
        AfterActivity after = follow(settings, AfterActivity.class);
        ListView list = after.findViewById(R.id.after_list);
        assertEquals(after.getString(R.string.after_problem), list.getAdapter().getItem(0));
        assertEquals(after.getString(R.string.other_problem), list.getAdapter().getItem(1));

        after.findViewById(R.id.after_LL_btna).performClick();
        // The popup is taken from the application shadow, and its rb_pop_a option starts
        // ChatActivity.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.rb_pop_a).performClick();
        ChatActivity chat = follow(after, ChatActivity.class);
        assertEquals("service_user", chat.getIntent().getStringExtra("userId"));

        after.findViewById(R.id.after_LL_btnc).performClick();
        // follow has already consumed the chat intent, so the next started intent is the call.
        // That call is only started once ok() confirms the alert.
        ok();
        Intent call = shadowOf(after).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }
}
