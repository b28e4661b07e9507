package com.easemob.chatuidemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void sentTextAppearsInConversationList() throws Exception {
        new DemoHXSDKHelper().onInit(RuntimeEnvironment.getApplication());
        EMChatManager.getInstance().createAccountOnServer("me", "pw");
        final boolean[] in = {false};
        EMChatManager.getInstance().login("me", "pw", new com.easemob.EMCallBack() {
            public void onSuccess() {
                in[0] = true;
            }

            public void onProgress(int progress, String status) {
            }

            public void onError(int code, String message) {
            }
        });
        Async.until(() -> in[0]);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatAllHistoryFragment history = new ChatAllHistoryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
        assertEquals(0, history.list.getCount());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userId", "friend");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chat.input.setText("hello");
        chat.send.performClick();
        assertEquals(1, chat.list.getCount());

        history.refresh();
        assertEquals(1, history.list.getCount());
        String row = (String) history.list.getItemAtPosition(0);
        assertTrue(row, row.startsWith("friend") && row.endsWith("hello"));
    }
}
