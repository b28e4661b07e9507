/*
 * Runs the scooter screens under Robolectric against the Scooter object installed in setUp: first
 * launch and its settings row, scanning and picking a device, the password login, broken-link
 * notices, the dashboard and detail figures built from run frames, and password change and
 * calibrate. Tests set the scooter's fields, send whole frames or raw packets through it, and read
 * its fields back to see what the app sent. The app's settings live in the fid 1 row of the QKTB
 * table in the qkdata database, which row() reads. dashboard() chains sign-in, scan, pick and
 * login, so later tests start on a connected Car tab.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.MyCarApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import stub.scooter.Scooter;
import stub.server.AppServer;
import testsupport.Async;
import testsupport.Session;

/** The scooter jobs against the scooter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScooterTest {

    /**
     * Made new in setUp for each test.
     */
    private Scooter scooter;

    @Before
    public void setUp() {
        // Each test gets a running server, the hosted services and a new scooter.
        AppServer.start();
        Session.hostServices();
        scooter = Scooter.install();
    }

    /**
     * Returns the first row of a query on the app's qkdata database as strings, failing the test
     * when there is none; the database is closed whether or not the query succeeds.
     */
    private static String[] row(Activity a, String sql) {
        SQLiteDatabase db = a.openOrCreateDatabase("qkdata", 0, null);
        try (Cursor c = db.rawQuery(sql, null)) {
            assertTrue(c.moveToFirst());
            String[] r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++) {
                r[i] = c.getString(i);
            }
            return r;
        } finally {
            db.close();
        }
    }

    /** Picks the first device on the scan screen; the login screen it opens. */
    private static ActivityController<QKCARLoginActivity> open(ScanDeviceActivity scan) {
        // The wait ensures the app's BLE service is bound before the device is picked.
        Async.until(() -> MyCarApp.getInstance().bluedemo.mBluetoothLeService != null);
        ((ListView) scan.findViewById(R.id.scan_list)).performItemClick(null, 0, 0);
        return build(scan, QKCARLoginActivity.class);
    }

    /** As open, once notifications are on. */
    private ActivityController<QKCARLoginActivity> pick(ScanDeviceActivity scan) {
        ActivityController<QKCARLoginActivity> login = open(scan);
        // Waiting for notifications means the login can receive the scooter's replies.
        Async.until(scooter::isNotifying);
        return login;
    }

    private static void logIn(QKCARLoginActivity login, String password) {
        enter(login, R.id.logintext, password);
        login.findViewById(R.id.btlogin).performClick();
    }

    /** Signed in, Car tab, its scan button, the scooter picked and its password taken. */
    private QKMainActivity dashboard(String account) throws Exception {
        Session.register(account, "secret1");
        QKMainActivity main = Session.signIn(account, "secret1");
        main.findViewById(R.id.title_onetv).performClick();
        ActivityController<QKCARLoginActivity> login = pick(follow(main, ScanDeviceActivity.class));
        logIn(login.get(), "000000");
        Async.until(login.get()::isFinishing);
        // The finished login is driven to destroyed, so it leaves the lifecycle before the
        // dashboard is used.
        login.pause().stop().destroy();
        return main;
    }

    @Test
    public void scooterStartSeedsTheSettingsRowThenOpensTheScanOrTheMainScreen() {
        QkApp start = Robolectric.buildActivity(QkApp.class).setup().get();

        follow(start, ScanDeviceActivity.class);
        // The seeded row's iLanguage 1 gives Chinese and autoLoad 0 sends the first launch to the
        // scan screen; the row is then edited to autoLoad 1 and iLanguage 2, which sends a new
        // launch to the main screen in English.
        assertEquals(Locale.CHINESE, start.getResources().getConfiguration().locale);
        assertEquals("000000", QkApp.qdinstance.strPassword);
        assertEquals(Arrays.asList("000000", "1", "0"),
                Arrays.asList(row(start, "select strPassword, iLanguage, autoLoad from QKTB where fid=1")));

        SQLiteDatabase db = start.openOrCreateDatabase("qkdata", 0, null);
        db.execSQL("update QKTB set autoLoad=?, iLanguage=? where fid=1", new Object[] { 1, 2 });
        db.close();
        QkApp again = Robolectric.buildActivity(QkApp.class).setup().get();
        follow(again, QKMainActivity.class);
        assertEquals(Locale.ENGLISH, again.getResources().getConfiguration().locale);
    }

    @Test
    public void scanListsTheScooterAndAPickKeepsItAndOpensTheLogin() {
        QkApp start = Robolectric.buildActivity(QkApp.class).setup().get();
        ScanDeviceActivity scan = follow(start, ScanDeviceActivity.class);

        ListView list = scan.findViewById(R.id.scan_list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(Scooter.NAME, text(first, android.R.id.text1));
        assertEquals(Scooter.ADDRESS, text(first, android.R.id.text2));
        // Picking the device stores its address on QkApp.qdinstance and its name and address in
        // the fid 1 row.
        list.performItemClick(first, 0, 0);

        assertEquals(Scooter.ADDRESS, QkApp.qdinstance.device_address);
        assertEquals(Arrays.asList(Scooter.NAME, Scooter.ADDRESS),
                Arrays.asList(row(scan, "select deviceName, deviceAddress from QKTB where fid=1")));
        next(scan, QKCARLoginActivity.class);
    }

    @Test
    public void loginRefusesShortAndWrongPasswordsAndTakesTheRightOne() {
        QkApp start = Robolectric.buildActivity(QkApp.class).setup().get();
        ActivityController<ScanDeviceActivity> scan = build(start, ScanDeviceActivity.class);
        QKCARLoginActivity login = pick(scan.get()).get();

        // A five-digit password is refused at once with alert_pw1.
        logIn(login, "12345");
        assertEquals(login.getString(R.string.alert_pw1), alert());

        logIn(login, "111111");
        // Five seconds of looper time let the scooter's refusal come back before the alert is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(login.getString(R.string.bluelogin_wrongpwd), alert());
        assertFalse(login.isFinishing() || MyCarApp.getInstance().isIsloginBLE());

        logIn(login, "000000");
        Async.until(login::isFinishing);
        // Only the right password finishes the screen and sets both BLE flags.
        assertTrue(MyCarApp.getInstance().isIsloginBLE() && MyCarApp.getInstance().isIschangeBLE());
        // Resuming the scan screen after a login sends it on to the main screen.
        scan.pause().resume();
        follow(scan.get(), QKMainActivity.class);
    }

    /**
     * Counts every shown alert dialog whose message is the blue_broke text, so repeated notices
     * each count.
     */
    private static int disconnectAlerts() {
        int n = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().toString()
                    .equals(d.getContext().getString(R.string.blue_broke))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aDeviceWithoutTheNotifyServiceGetsTheBrokenLinkNotice() {
        // A scooter without the notify service makes the connection fail with exactly one notice.
        scooter.notifyService = false;
        QkApp start = Robolectric.buildActivity(QkApp.class).setup().get();
        open(follow(start, ScanDeviceActivity.class));
        Async.until(() -> disconnectAlerts() == 1);
    }

    @Test
    public void backingOutOfTheLoginLeavesNothingListeningToTheScooter() {
        QkApp start = Robolectric.buildActivity(QkApp.class).setup().get();
        ActivityController<QKCARLoginActivity> login = pick(follow(start, ScanDeviceActivity.class));
        login.get().onBackPressed();
        login.pause().stop().destroy();
        scooter.switchOff();
        // A second of looper time gives any leftover listener the chance to show an alert; none
        // may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, disconnectAlerts());
    }

    @Test
    public void dashboardShowsTheRunFramesAndItsButtonsDriveTheScooter() throws Exception {
        QKMainActivity main = dashboard("car41@example.com");
        scooter.speed = 123;
        scooter.level = 5;
        scooter.sendRunFrame(); // the first frame after a login is the trip's start
        scooter.mileage += 25;
        scooter.sendRunFrame();
        // Trip figures come from the difference between frames: 25 more mileage units read 2.5,
        // the cal figure is 15 times that (37.5), and a speed of 123 reads 12.3.
        Async.until(() -> text(main, R.id.current_mile).equals("2.5"));
        assertEquals("12.3", text(main, R.id.middle_speed));
        assertEquals("71%", text(main, R.id.car_batterytext));
        assertEquals("001237", text(main, R.id.middle_mile));
        assertEquals("37.5", text(main, R.id.cal_text));
        assertEquals(main.getString(R.string.normal), text(main, R.id.middle_mode));
        assertEquals(main.getString(R.string.def_middle_text, main.getString(R.string.dstop), "71%"),
                text(main, R.id.home_middle_text));

        // Each button sends a command, and the scooter's fields show it arrived: open sets state
        // 1, mode sets mode 1, and lock sets state 3.
        main.findViewById(R.id.open_LL).performClick();
        Async.until(() -> scooter.state == 1);
        main.findViewById(R.id.mode_LL).performClick();
        Async.until(() -> scooter.mode == 1);
        main.findViewById(R.id.lock_LL).performClick();
        Async.until(() -> scooter.state == 3);
        // The labels change only when a frame reporting the new state arrives.
        scooter.sendRunFrame();
        Async.until(() -> text(main, R.id.lock_text).equals(main.getString(R.string.lock)));
        assertEquals(main.getString(R.string.turnon), text(main, R.id.open_text));
        assertEquals(main.getString(R.string.night), text(main, R.id.middle_mode));

        // help sets state 7, and the next frame puts the daid text at the start of the middle
        // line.
        main.findViewById(R.id.help_LL).performClick();
        Async.until(() -> scooter.state == 7);
        scooter.sendRunFrame();
        Async.until(() -> text(main, R.id.home_middle_text).startsWith(main.getString(R.string.daid)));

        // the Car tab shown again after the screen came back listens once
        main.findViewById(R.id.qkmain_tab_me).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        main.findViewById(R.id.qkmain_tab_car).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scooter.switchOff();
        // After the first notice, a further second must not bring another, so the Car tab listens
        // only once.
        Async.until(() -> disconnectAlerts() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, disconnectAlerts());
    }

    @Test
    public void dashboardTakesAFrameOnlyAsAHeaderPacketFollowedByItsTail() throws Exception {
        QKMainActivity main = dashboard("car41b@example.com");
        scooter.sendRunFrame();
        // A whole frame comes first, so there is a value on screen to compare against.
        Async.until(() -> text(main, R.id.middle_speed).equals("0.0"));

        scooter.speed = 88;
        byte[] frame = scooter.runFrame();
        // A 28-byte frame arrives as a 20-byte header packet and an 8-byte tail; the header alone
        // changes nothing.
        scooter.notify(Arrays.copyOfRange(frame, 0, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0", text(main, R.id.middle_speed));
        scooter.notify(Arrays.copyOfRange(frame, 20, 28));
        Async.until(() -> text(main, R.id.middle_speed).equals("8.8"));

        scooter.speed = 99;
        frame = scooter.runFrame();
        scooter.notify(Arrays.copyOfRange(frame, 0, 20));
        scooter.notify(new byte[] { (byte) 0xAA, 0x54, 1, 0 }); // a packet of another length drops the header
        scooter.notify(Arrays.copyOfRange(frame, 20, 28));
        shadowOf(Looper.getMainLooper()).idle();
        // The speed keeps the last complete frame's value.
        assertEquals("8.8", text(main, R.id.middle_speed));
    }

    @Test
    public void detailShowsProtectionProductAndTheRunFigures() throws Exception {
        QKMainActivity main = dashboard("car42@example.com");
        main.findViewById(R.id.car_drectify).performClick();
        CarDetailActivity detail = follow(main, CarDetailActivity.class);
        // State 4 with cause 0x10 shows the overcurrentw protection and the dprotect state;
        // product 2 is crosscountry and mode 2 is lowspeed.
        scooter.state = 4;
        scooter.cause = 0x10;
        scooter.product = 2;
        scooter.mode = 2;
        scooter.speed = 45;
        scooter.sendRunFrame();
        scooter.mileage += 10;
        scooter.sendRunFrame();

        // 10 more mileage units make 1.0 of trip, and the cal figure is 15 times that.
        Async.until(() -> text(detail, R.id.calTextView).equals("15.0"));
        assertEquals(detail.getString(R.string.overcurrentw), text(detail, R.id.protectionTextView));
        assertEquals(detail.getString(R.string.crosscountry), text(detail, R.id.productmode));
        assertEquals(detail.getString(R.string.dprotect), text(detail, R.id.stateTextView));
        assertEquals(detail.getString(R.string.lowspeed), text(detail, R.id.patternTextView));
        assertEquals("4.5", text(detail, R.id.speedTextView));
        assertEquals("42.0", text(detail, R.id.volTextView));
        assertEquals("100%", text(detail, R.id.batteryTextView));
        assertEquals("1235.5", text(detail, R.id.mileTextView));
    }

    @Test
    public void changedPasswordIsTheOneTheScooterTakesAndCalibrateIsSent() throws Exception {
        QKMainActivity main = dashboard("car43@example.com");
        main.findViewById(R.id.title_threebt).performClick();
        QKChangePwdActivity change = follow(main, QKChangePwdActivity.class);
        scooter.sendRunFrame(); // the calibrate button works once a frame has come in
        shadowOf(Looper.getMainLooper()).idle();
        change.findViewById(R.id.qk_modify_cardrectify).performClick();
        // Calibrate sets the scooter's state to 5.
        Async.until(() -> scooter.state == 5);

        enter(change, R.id.oldpwtext, "000000");
        enter(change, R.id.newpwtext, "246810");
        enter(change, R.id.qnewpwtext, "246810");
        change.findViewById(R.id.btlogin).performClick();
        Async.until(change::isFinishing);
        assertEquals("246810", scooter.password);
        scooter.notify(new byte[] { (byte) 0xAA, 0x53 }); // a short packet with the reply's prefix
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh login screen accepts the new password, so the change took effect on the scooter
        // and not only in the app.
        QKCARLoginActivity login = Robolectric.buildActivity(QKCARLoginActivity.class).setup().get();
        logIn(login, "246810");
        Async.until(login::isFinishing);
    }
}
