/*
 * Launches TempestActivity through Robolectric's full lifecycle and checks what it sets at start:
 * the native libraries named to SDL, landscape orientation, keep-screen-on and the launcher icon.
 */
package org.quarivo.t3k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Starts TempestActivity as Android does: create, start, resume, then window focus. */
    static ActivityController<TempestActivity> launch() {
        // The other tests call this from a field initializer, so each test gets a fresh activity
        // that already has window focus.
        return Robolectric.buildActivity(TempestActivity.class).setup().windowFocusChanged(true);
    }

    @Test public void startsInLandscapeWithScreenOnAndIcon() {
        TempestActivity activity = launch().get();
        // The stub records getLibraries() during onCreate, so this is the list TempestActivity's
        // override returns.
        assertArrayEquals(new String[] { "SDL3", "main" }, activity.libraries);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);
        assertNotNull(activity.getDrawable(R.mipmap.ic_launcher));
    }
}
