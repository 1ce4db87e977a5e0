/*
 * Checks how TempestActivity holds the screen and routes system input. Fullscreen and landscape
 * must survive attempts to change them, and Back goes to the game through SDL's key calls.
 * Document-creation intents get a default name and type, and requestGameRefresh picks a display
 * mode. Window attributes are read only after the main looper is drained.
 */
package org.quarivo.t3k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final TempestActivity activity = LaunchTest.launch().get();

    @Test public void fullscreenIsKept() {
        Window window = activity.getWindow();
        assertFullscreen(window);
        // Forcing not-fullscreen and draining the looper must leave the flags restored, so the
        // activity has to react to the change rather than set them only once.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFullscreen(window);
    }

    private static void assertFullscreen(Window window) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
            attrs.layoutInDisplayCutoutMode);
        assertFalse(window.decorFitsSystemWindows());
    }

    @Test public void landscapeIsKept() {
        // A taller-than-wide request would make the stub ask for portrait, so staying landscape
        // shows that the activity overrides it.
        activity.setOrientationBis(1080, 1920, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test public void backGoesToTheGame() {
        // The recorded list is static and shared by every test in the JVM, so it is cleared first.
        SDLActivity.nativeKeyEvents.clear();
        activity.onBackPressed();
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_BACK, "up " + KeyEvent.KEYCODE_BACK),
            SDLActivity.nativeKeyEvents);
        assertFalse(activity.isFinishing());
    }

    @Test public void exportGetsItsDefaultNameUnlessTitled() {
        // An intent with no title or type gets Tempest-performance.csv as text/csv, while one that
        // has both keeps them.
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT), 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Tempest-performance.csv", started.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/csv", started.getType());

        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .putExtra(Intent.EXTRA_TITLE, "mine.txt").setType("text/plain"), 2);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("mine.txt", started.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", started.getType());
    }

    @Test public void refreshPrefersTheSlowestModeOf120HzOrMore() {
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // At the current size there are modes at 60, 144 and 120 Hz, plus a 120 Hz mode at double
        // size. The slowest at 120 Hz or more is mode 3, and mode 4, with the same rate at another
        // resolution, is not the one expected.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            modeBuilder(1).setWidth(width).setHeight(height).setRefreshRate(60).build(),
            modeBuilder(2).setWidth(width).setHeight(height).setRefreshRate(144).build(),
            modeBuilder(3).setWidth(width).setHeight(height).setRefreshRate(120).build(),
            modeBuilder(4).setWidth(width * 2).setHeight(height * 2).setRefreshRate(120).build());
        // The rate comes back at once, but the window attributes are checked only after the looper
        // runs.
        assertEquals(120, activity.requestGameRefresh());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);

        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            modeBuilder(1).setWidth(width).setHeight(height).setRefreshRate(60).build());
        // With only 60 Hz there is no mode to prefer, so 60 is returned and the mode ID stays 0,
        // the value for no preference.
        assertEquals(60, activity.requestGameRefresh());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
