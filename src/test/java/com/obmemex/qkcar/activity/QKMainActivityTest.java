/*
 * Checks that signing in opens the main screen on its first tab and sets the scooter service
 * object, and that the Me tab then shows a MeFragment while the first tab is hidden.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Screens.fragment;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.fragment.MeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.AppServer;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class QKMainActivityTest {

    @Before
    public void server() {
        AppServer.start();
    }

    @Test
    public void signInOpensTheTabsAndBindsTheScooterService() throws Exception {
        Session.register("main@example.com", "secret1");
        QKMainActivity main = Session.signIn("main@example.com", "secret1");

        // bluedemo is set on the app singleton once sign-in completes.
        assertNotNull(MyCarApp.getInstance().bluedemo);
        assertTrue(fragment(main, "QKMain_0").isVisible());
        main.findViewById(R.id.qkmain_tab_me).performClick();
        // The switch completes in the background, so the wait covers both the fragment's type and
        // its visibility.
        testsupport.Async.until(() -> fragment(main, "QKMain_3") instanceof MeFragment
                && fragment(main, "QKMain_3").isVisible());
        assertTrue(fragment(main, "QKMain_0").isHidden());
    }
}
