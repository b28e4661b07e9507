/*
 * Robolectric tests of the account screens against a stub server: splash routing, login,
 * registration, password reset, the about page, settings and message settings. Each test creates
 * accounts through Session and drives the activities by clicking views and entering text. It waits
 * with Async.until for asynchronous results such as toasts, finishing screens or saved
 * preferences.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.easemob.EMCallBack;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.server.AppServer;
import testsupport.Async;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void server() {
        // Runs before every test, so each one can reach the stub server.
        AppServer.start();
    }

    @Test
    public void splashOpensLoginThenSignsInByItselfOnceSignedIn() throws Exception {
        Activity splash = Robolectric.buildActivity(BeforeLoginActivity.class).setup().get();
        // With no saved account, the splash screen moves on to the login screen.
        next(splash, LoginActivity.class);

        String userId = Session.register("auto@example.com", "secret1");
        // Signs into the chat service directly, with a callback that ignores the outcome; the wait
        // below is what confirms the login.
        EMChatManager.getInstance().login(userId, "secret1", new EMCallBack() {
            public void onSuccess() { }
            public void onProgress(int progress, String status) { }
            public void onError(int code, String message) { }
        });
        Async.until(() -> DemoHXSDKHelper.getInstance().isLogined());
        // Once the account and password are saved, a freshly built splash screen must sign in by
        // itself, go to the main screen and store the server's user id.
        SharedPreferencesUtils.putString(splash, "account", "auto@example.com");
        SharedPreferencesUtils.putString(splash, "password", "secret1");
        Activity again = Robolectric.buildActivity(BeforeLoginActivity.class).setup().get();
        next(again, QKMainActivity.class);
        assertEquals(userId, SharedPreferencesUtils.getString(again, "userId", ""));
    }

    @Test
    public void loginRefusesAWrongPasswordAndOpensTheMainScreenWithTheRightOne() throws Exception {
        Session.register("login@example.com", "secret1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(login, R.id.login_phone, "login@example.com");
        enter(login, R.id.login_mypassword, "wrong1");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password must raise the login-failure toast; the same screen is then reused with
        // the right password.
        Async.until(() -> login.getString(R.string.login_isfailure).equals(ShadowToast.getTextOfLatestToast()));

        enter(login, R.id.login_mypassword, "secret1");
        login.findViewById(R.id.login_button).performClick();
        next(login, QKMainActivity.class);
    }

    @Test
    public void aFailedChatLoginClosesTheProgress() throws Exception {
        String id = Session.register("nochat@example.com", "secret1");
        // The stub server's stored huanxinPass is changed so that it no longer matches the login
        // password. The test only requires that the progress overlay closes afterwards.
        AppServer.store().users.get(id).huanxinPass = "other1";
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(login, R.id.login_phone, "nochat@example.com");
        enter(login, R.id.login_mypassword, "secret1");
        login.findViewById(R.id.login_button).performClick();
        Async.until(() -> !SVProgressHUD.isShowing(login));
    }

    @Test
    public void aClosedScreenIsNoLongerHeldByTheApp() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.destroy();
        // A destroyed activity must no longer be in the app's activityList.
        assertFalse(MyCarApp.getInstance().activityList.contains(login.get()));
    }

    @Test
    public void registerSendsTheCodeAndCreatesTheAccountAndItsChatAccount() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_tosignup).performClick();
        Activity reg = follow(login, RegisterActivity.class);
        enter(reg, R.id.register_phone, "new@example.com");
        reg.findViewById(R.id.register_code_button).performClick();
        Async.until(() -> reg.getString(R.string.send_suc).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code ("x") must be refused with the registration-failed toast before the real
        // code is entered.
        enter(reg, R.id.register_code, "x");
        enter(reg, R.id.register_mypassword, "secret1");
        enter(reg, R.id.register_mypasswordb, "secret1");
        reg.findViewById(R.id.register_button).performClick();
        Async.until(() -> reg.getString(R.string.Registration_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Enters the code that the stub server holds for this address.
        enter(reg, R.id.register_code, AppServer.smsCode("new@example.com"));
        assertTrue(reg.findViewById(R.id.register_button).isEnabled());
        reg.findViewById(R.id.register_button).performClick();
        // A successful registration finishes the register screen.
        Async.until(reg::isFinishing);

        String userId = AppServer.store().userByName("new@example.com").id;
        // Registering the same address a second time must be refused with the user-exists toast,
        // leaving the screen open and the progress overlay closed.
        login.findViewById(R.id.login_tosignup).performClick();
        Activity again = follow(login, RegisterActivity.class);
        enter(again, R.id.register_phone, "new@example.com");
        enter(again, R.id.register_code, AppServer.smsCode("new@example.com"));
        enter(again, R.id.register_mypassword, "secret1");
        enter(again, R.id.register_mypasswordb, "secret1");
        again.findViewById(R.id.register_button).performClick();
        Async.until(() -> reg.getString(R.string.User_already_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SVProgressHUD.isShowing(again) || again.isFinishing());
        // The first registration's account still signs in to the main screen, and the saved userId
        // is still the one created first.
        assertEquals(QKMainActivity.class, Session.signIn("new@example.com", "secret1").getClass());
        assertEquals(userId, SharedPreferencesUtils.getString(reg, "userId", ""));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeOnly() throws Exception {
        Session.register("forget@example.com", "secret1");
        Activity f = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        enter(f, R.id.forget_phone, "forget@example.com");
        f.findViewById(R.id.forget_code_button).performClick();
        Async.until(() -> AppServer.smsCode("forget@example.com") != null);
        // Enters a code certain to differ from the one sent: "111111" when the sent code is
        // "000000", otherwise "000000".
        enter(f, R.id.forget_code, "000000".equals(AppServer.smsCode("forget@example.com")) ? "111111" : "000000");
        enter(f, R.id.forget_mypassword, "newpass");
        enter(f, R.id.forget_pwdagin, "newpass");
        f.findViewById(R.id.forget_button).performClick();
        Async.until(() -> f.getString(R.string.OperationFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("a wrong code keeps the screen", f.isFinishing());

        enter(f, R.id.forget_code, AppServer.smsCode("forget@example.com"));
        f.findViewById(R.id.forget_button).performClick();
        Async.until(f::isFinishing);
        // The new password must be accepted: the stub login post is expected to answer with result
        // "0".
        assertEquals("0", Session.post("useruserlogin", "name", "forget@example.com", "password", "newpass")
                .getString("result"));
    }

    @Test
    public void aboutPageLoadsFromTheServerInTheUsersLanguage() {
        Activity about = Robolectric.buildActivity(WebAboutActivity.class).setup().get();
        WebView web = about.findViewById(R.id.webabout_view);
        // AppServer.start() is called again here for the address it returns, which prefixes the
        // expected URL.
        assertEquals(AppServer.start() + "usergetAboutByLanguage?type=2", shadowOf(web).getLastLoadedUrl());
        // Building the EULA screen only checks that it starts without throwing.
        Robolectric.buildActivity(EulaActivity.class).setup();
    }

    @Test
    public void settingsClearTheCacheAndSignOut() throws Exception {
        Session.register("settings@example.com", "secret1");
        Session.signIn("settings@example.com", "secret1");
        Activity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A file placed in the QKCAR folder on external storage must be gone after the cache is
        // cleared and the prompt confirmed.
        File cached = new File(Environment.getExternalStorageDirectory(), "QKCAR/cached.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        set.findViewById(R.id.setting_clearcache).performClick();
        ok();
        assertFalse(cached.exists());

        set.findViewById(R.id.setting_upgrade).performClick();
        // The upgrade button only has to show a dialog.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        set.findViewById(R.id.setting_signout).performClick();
        ok();
        // Signing out clears the saved userId and returns to the login screen.
        assertEquals("", SharedPreferencesUtils.getString(set, "userId", ""));
        next(set, LoginActivity.class);
    }

    @Test
    public void messageSettingsAreKeptAndNotificationsOffHideSoundAndVibrate() {
        Activity set = Robolectric.buildActivity(MessageSetActivity.class).setup().get();
        // Each click turns off a setting in the chat SDK's model, and with notifications off the
        // vibrate row is hidden.
        set.findViewById(R.id.switch_voice_RL).performClick();
        assertFalse(HXSDKHelper.getInstance().getModel().getSettingMsgSound());
        set.findViewById(R.id.switch_notification_RL).performClick();
        assertFalse(HXSDKHelper.getInstance().getModel().getSettingMsgNotification());
        assertEquals(View.GONE, set.findViewById(R.id.switch_shake_RL).getVisibility());

        // A new instance shows the sound switch as off, so the setting outlived the first screen.
        Activity again = Robolectric.buildActivity(MessageSetActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_switch_close_sound).getVisibility());
    }
}
