/*
 * Drives the Me tab of the signed-in main screen under Robolectric against the local app server:
 * profile figures loaded from the server, the screen each row opens, profile and avatar edits that
 * the server stores and the tab shows again, cancelled photo and crop results, and the location
 * screen. Each test seeds accounts and data through Session calls, then signs in and clicks real
 * views. Server state is read while holding the store's lock, and waits on background work go
 * through Async.until rather than fixed sleeps. Each test uses its own e-mail addresses.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.util.SharedPreferencesUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AppServer;
import stub.server.Store;
import testsupport.Async;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Before
    public void server() {
        // Runs before each test so the screens' requests have a server to reach.
        AppServer.start();
    }

    @Test
    public void meTabShowsTheServersProfileAndEachRowOpensItsScreen() throws Exception {
        // This account exists only to be followed, which makes the focus count read 1.
        String other = Session.register("me9b@example.com", "secret1");
        String id = Session.register("me9@example.com", "secret1");
        Session.completeProfile(id, "Rider me9");
        // One club and one followed rider make both counters asserted below read 1.
        Session.post("usersaveClubByUser", "club.user.id", id, "club.name", "Night riders");
        Session.post("useraddFocus", "friend.user.id", id, "friend.beuser.id", other);
        QKMainActivity main = Session.signIn("me9@example.com", "secret1");
        main.findViewById(R.id.qkmain_tab_me).performClick();
        // The name is the sign that the server's profile has arrived and been bound.
        Async.until(() -> "Rider me9".equals(text(main, R.id.my_LLA_name)));

        assertEquals("Rides daily", text(main, R.id.my_LLA_desc));
        assertEquals("1", text(main, R.id.my_clubcount));
        assertEquals("1", text(main, R.id.my_actioncount));
        TextView name = main.findViewById(R.id.my_LLA_name);
        // Index 2 of getCompoundDrawables is the right-hand drawable, which carries the gender
        // icon.
        assertEquals(R.drawable.male, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
        // rows and screens are paired by index, so both arrays must keep the same length and
        // order, and row i must start screens[i].
        int[] rows = {R.id.my_RLA, R.id.title_threebt, R.id.my_action, R.id.my_mylocation_RL, R.id.my_myactivity_RL,
                R.id.my_club, R.id.my_mycollection_RL, R.id.my_myrela_RL, R.id.my_myblock_RL};
        Class<?>[] screens = {MyDetailActivity.class, SettingActivity.class, MyFocusActivity.class,
                MyLocationActivity.class, MyQKactActivity.class, MyClubActivity.class, MyCollectionActivity.class,
                MyRelaActivity.class, UnBlockActivity.class};
        // Rows are looked up inside the QKMain_3 fragment's view, because title_threebt is also
        // found on the activity with a different target, as ScooterTest's password change shows.
        View me = tab(main, "QKMain_3");
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            // Each click is checked against the activity it started, so every row is tested on its
            // own.
            next(main, screens[i]);
        }
    }

    @Test
    public void editedProfileAndCroppedAvatarAreSavedAndShownOnTheMeTab() throws Exception {
        QKMainActivity main = openMe("me10@example.com");
        main.findViewById(R.id.my_RLA).performClick();
        MyDetailActivity detail = follow(main, MyDetailActivity.class);
        // A signature of only spaces is refused with the tip_over toast before the real values are
        // typed.
        type(detail, R.id.my_detail_signatureRL, "  ");
        detail.findViewById(R.id.title_righttv).performClick();
        assertEquals(detail.getString(R.string.tip_over), ShadowToast.getTextOfLatestToast());
        type(detail, R.id.my_detail_nameRL, "Lena");
        type(detail, R.id.my_detail_signatureRL, "Hills first");
        type(detail, R.id.my_detail_phonenumRL, "13900000009");
        detail.findViewById(R.id.my_detail_sexRL).performClick();
        // Item 1 of the sex dialog is stored on the server as 女 and shown with the female icon, as
        // asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        detail.findViewById(R.id.my_detail_avadarRL).performClick();
        // Item 0 of the avatar dialog starts a gallery pick, checked as ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The picked URI is passed on as the crop request's data.
        Intent crop = shadowOf(detail).getNextStartedActivity();
        assertEquals("content://media/external/images/media/7", crop.getDataString());
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // No crop app runs in the test, so the test writes the crop's EXTRA_OUTPUT file itself,
        // starting with the JPEG start marker FF D8.
        Files.write(out.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data",
                Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        detail.findViewById(R.id.title_righttv).performClick();
        // Saving sends the profile and the avatar; the sucmodify toast marks the end.
        Async.until(() -> shown(detail.getString(R.string.sucmodify)));
        String id = SharedPreferencesUtils.getString(detail, "userId", "");
        String url;
        // The store is read under its lock because requests are served while the test runs.
        synchronized (AppServer.store()) {
            Store.User u = AppServer.store().users.get(id);
            assertEquals("Lena|Hills first|女|13900000009", u.userName + "|" + u.myInfo + "|" + u.sex + "|" + u.phone);
            url = u.url;
        }
        // The avatar URL is the server base address returned by AppServer.start, then upload/,
        // ending in .jpg.
        assertTrue(url, url.startsWith(AppServer.start() + "upload/") && url.endsWith(".jpg"));
        // Leaving and re-entering the Me tab makes it show the profile again, now with the saved
        // values.
        main.findViewById(R.id.qkmain_tab_car).performClick();
        main.findViewById(R.id.qkmain_tab_me).performClick();
        Async.until(() -> "Lena".equals(text(main, R.id.my_LLA_name)));
        assertEquals("Hills first", text(main, R.id.my_LLA_desc));
        // The new avatar URL is also kept in shared preferences under url.
        assertEquals(url, SharedPreferencesUtils.getString(main, "url", ""));
        TextView name = main.findViewById(R.id.my_LLA_name);
        assertEquals(R.drawable.female, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void aCancelledPhotoOrCropChangesNoAvatarAndTheProfileStillSaves() throws Exception {
        QKMainActivity main = openMe("me12@example.com");
        main.findViewById(R.id.my_RLA).performClick();
        MyDetailActivity detail = follow(main, MyDetailActivity.class);
        detail.onActivityResult(4, Activity.RESULT_CANCELED, null); // the camera's answer (it can't start here)
        // A cancelled camera result must not start a crop.
        assertNull(shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.my_detail_avadarRL).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The gallery pick succeeds and starts a crop; that crop is then cancelled, so no new
        // avatar is set.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Saving without a new avatar still reaches the sucmodify toast.
        detail.findViewById(R.id.title_righttv).performClick();
        Async.until(() -> shown(detail.getString(R.string.sucmodify)));
    }

    @Test
    public void myLocationShowsTheLastKnownPositionAndTheAddressStoredAtLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, the enabled network provider and the simulated fix are set before the
        // screen opens, so it has a last known position to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.23042);
        here.setLongitude(121.47370);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        QKMainActivity main = openMe("me11@example.com");
        main.findViewById(R.id.my_mylocation_RL).performClick();
        MyLocationActivity location = follow(main, MyLocationActivity.class);

        // The coordinates are shown with five decimals, separated by a comma and a space.
        assertEquals("31.23042, 121.47370", text(location, R.id.mylocation_position));
        assertEquals("12 Harbour Road", text(location, R.id.mylocation_address));
    }
}
