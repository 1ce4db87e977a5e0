/*
 * Records orientation and key calls from TempestActivity so tests can check them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SDL's Android activity, not SDL itself: SDL and the game's native library drive the
 * real one through JNI and are not rebuilt here. It holds only what TempestActivity uses, loads
 * nothing native and keeps what it was handed so that a run can see it.
 */
public class SDLActivity extends Activity {
    /** There is no renderer here, so there is no surface. */
    protected static SurfaceView mSurface;
    /** The key events handed to the game, in order, as "down <keycode>" or "up <keycode>". */
    public static final List<String> nativeKeyEvents = new ArrayList<>();
    /** The library names onCreate was given; SDL would load them before starting the game. */
    public String[] libraries;

    protected String[] getLibraries() {
        return new String[0];
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        libraries = getLibraries();
    }

    /** SDL calls this when the game asks for an orientation, and follows the requested size. */
    public void setOrientationBis(int width, int height, boolean resizable, String hint) {
        // Size alone picks the orientation here; SDL's own method also reads the hint.
        setRequestedOrientation(height > width ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                               : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void onNativeKeyDown(int keycode) { nativeKeyEvents.add("down " + keycode); }

    public static void onNativeKeyUp(int keycode) { nativeKeyEvents.add("up " + keycode); }
}
