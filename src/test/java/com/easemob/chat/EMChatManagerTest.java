package com.easemob.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.easemob.EMCallBack;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.exceptions.EaseMobException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class EMChatManagerTest {

    /** Records the one answer a login gives: "ok" or the error code. */
    private static class Answer implements EMCallBack {
        volatile String result;

        @Override
        public void onSuccess() {
            result = "ok";
        }

        @Override
        public void onProgress(int progress, String status) {
        }

        @Override
        public void onError(int code, String message) {
            result = String.valueOf(code);
        }
    }

    @Before
    public void setUp() {
        new DemoHXSDKHelper().onInit(RuntimeEnvironment.getApplication());
    }

    @Test
    public void takenNameIsRefusedAsUserAlreadyExists() throws Exception {
        EMChatManager.getInstance().createAccountOnServer("u1", "pw");
        try {
            EMChatManager.getInstance().createAccountOnServer("u1", "other");
            fail("taken name accepted");
        } catch (EaseMobException e) {
            assertEquals(-1015, e.getErrorCode());
        }
    }

    @Test
    public void loginNeedsTheAccountsPassword() throws Exception {
        EMChatManager.getInstance().createAccountOnServer("u2", "right");

        final Answer wrong = new Answer();
        EMChatManager.getInstance().login("u2", "wrong", wrong);
        Async.until(() -> wrong.result != null);
        assertEquals(String.valueOf(EMChatManager.ERROR_WRONG_PASSWORD), wrong.result);
        assertFalse(DemoHXSDKHelper.getInstance().isLogined());

        final Answer right = new Answer();
        EMChatManager.getInstance().login("u2", "right", right);
        Async.until(() -> right.result != null);
        assertEquals("ok", right.result);
        assertTrue(DemoHXSDKHelper.getInstance().isLogined());
    }
}
