/*
 * Checks that SharedPreferencesUtils reads and writes one store whichever Context it is given: a
 * running activity, the application, or an Activity created with new and never attached. Clearing
 * through getEdit removes the stored keys.
 */
package com.obmemex.qkcar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {

    @Test
    public void oneFileForEveryContextOfTheAppEvenAnActivityNotYetAttached() {
        Context app = RuntimeEnvironment.getApplication();
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        // What MyPostActivity's field initialiser does: the activity has no base context yet.
        Activity unattached = new Activity();

        SharedPreferencesUtils.putString(running, "token", "abc");
        // A value written through one context is read through another.
        assertEquals("abc", SharedPreferencesUtils.getString(unattached, "token", ""));

        SharedPreferencesUtils.putBoolean(unattached, "isprefect", true);
        assertTrue(SharedPreferencesUtils.getBoolean(app, "isprefect", false));
    }

    @Test
    public void clearingTheEditorForgetsEverything() {
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferencesUtils.putString(running, "userId", "7");

        // commit writes synchronously, so the next read already sees the cleared store.
        SharedPreferencesUtils.getEdit(running).clear().commit();

        // Getting the default "" back means the key is gone.
        assertEquals("", SharedPreferencesUtils.getString(RuntimeEnvironment.getApplication(), "userId", ""));
    }
}
