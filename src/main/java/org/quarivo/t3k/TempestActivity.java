/*
 * Hosts the SDL game in a landscape, immersive fullscreen window, sends Back to SDL and picks a
 * high refresh mode. Import progress lives in importResult, read through pollImport: requestImport
 * clears it and offers a choice, and showDownloadUrl starts a thread that runs DiscDownload.fetch
 * into the cache file disc-download.mdf while two volatile counters feed downloadedBytes and
 * downloadSize. cancelDownload and the thread's final step both lock the activity so their checks
 * do not interleave, and finishDownload deletes the file and resets the state.
 */
package org.quarivo.t3k;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

public final class TempestActivity extends SDLActivity {
    /**
     * Empty means idle; otherwise it holds a marker starting with @ or the downloaded file's path,
     * written from dialog callbacks, the download thread and the cancel path.
     */
    private volatile String importResult = "";
    private Thread downloadThread;
    /**
     * The total stays -1 until a response arrives, and remains -1 if the server sends no length.
     */
    private volatile long downloadBytes = 0, downloadTotal = -1;
    private volatile boolean downloadCancelled = false;
    /**
     * Set only in onCreate; until then the fullscreen methods do nothing.
     */
    private boolean fullscreenReady = false;
    /**
     * One shared instance, so scheduleFullscreen can remove a pending post before adding another.
     */
    private final Runnable restoreFullscreen = this::applyFullscreen;

    @SuppressWarnings("unused")
    public void requestImport() {
        // Reset first so a poller never sees the previous import's result or progress.
        importResult = "";
        downloadBytes = 0; downloadTotal = -1;
        runOnUiThread(() -> new AlertDialog.Builder(this)
            .setTitle("Import game")
            .setItems(new String[]{"Choose disc image", "Download from URL"}, (d, which) -> {
                if(which == 0) importResult = "@local";
                else showDownloadUrl();
            })
            .setOnCancelListener(d -> importResult = "@cancel")
            .show());
    }

    private void showDownloadUrl() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://");
        // The positive button gets its handler in the show listener because a builder listener
        // always dismisses the dialog, and this one must stay open when the URL is rejected.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Download disc image")
            .setMessage("Enter a direct HTTPS URL for your disc image. ZIP archives must be extracted first.")
            .setView(input)
            .setPositiveButton("Download", null)
            .setNegativeButton("Cancel", (d, which) -> importResult = "@cancel")
            .setOnCancelListener(d -> importResult = "@cancel")
            .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                String text = input.getText().toString().trim();
                // Runs the same check fetch applies, so a bad URL marks the field instead of
                // starting a thread.
                try { DiscDownload.url(text); }
                catch(IOException e) { input.setError("Enter a valid HTTPS URL"); return; }
                dialog.dismiss();
                // Cleared before the thread starts so an earlier cancel does not abort this
                // download.
                downloadCancelled = false; importResult = "@downloading";
                downloadThread = new Thread(() -> {
                    File destination = new File(getCacheDir(), "disc-download.mdf");
                    try {
                        DiscDownload.fetch(text, destination, () -> downloadCancelled,
                            (done, total) -> { downloadBytes = done; downloadTotal = total; });
                        // If a cancel lands as fetch returns, it either finds @downloading and
                        // leaves cleanup to this block, or runs afterwards and deletes the
                        // finished file itself.
                        synchronized(this) {
                            if(downloadCancelled) { destination.delete(); importResult = "@cancel"; }
                            else importResult = destination.getAbsolutePath();
                        }
                    }
                    catch(IOException e) {
                        // A cancel makes fetch throw, so the flag decides between @cancel and an
                        // error.
                        importResult = downloadCancelled ? "@cancel" : "@error:" + e.getMessage();
                    }
                }, "disc-download");
                downloadThread.start();
            }));
        dialog.show();
    }

    /** Returns the import state: "", "@local", "@downloading", "@cancel",
     *  "@error:<message>", or a file path. */
    @SuppressWarnings("unused")
    public String pollImport() { return importResult; }
    @SuppressWarnings("unused")
    public long downloadedBytes() { return downloadBytes; }
    @SuppressWarnings("unused")
    public long downloadSize() { return downloadTotal; }
    /** Synchronized with the download thread's completion so a finished file is not missed. */
    @SuppressWarnings("unused")
    public synchronized void cancelDownload() {
        downloadCancelled = true;
        Thread thread = downloadThread;
        // No download in flight: clean up here instead of waiting for the thread.
        if(thread == null || !thread.isAlive() || !"@downloading".equals(importResult)) {
            // Also covers a finished file nobody has taken yet, with importResult already holding
            // its path.
            new File(getCacheDir(), "disc-download.mdf").delete();
            importResult = "@cancel";
        }
    }

    @SuppressWarnings("unused")
    public void finishDownload(boolean wroteRam) {
        // Clears the state so the next import starts from empty.
        new File(getCacheDir(), "disc-download.mdf").delete();
        importResult = "";
    }

    private void scheduleFullscreen() {
        if(!fullscreenReady) return;
        View decor = getWindow().getDecorView();
        // Removing before posting leaves at most one pending run however many callbacks fire
        // together.
        decor.removeCallbacks(restoreFullscreen);
        decor.post(restoreFullscreen);
    }

    private void applyFullscreen() {
        // A posted run can arrive after the activity starts closing, and then leaves the window
        // alone.
        if(!fullscreenReady || isFinishing() || isDestroyed()) return;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams attrs = window.getAttributes();
        // API 30 and later extend into cutouts on every edge; older releases use short edges only.
        int cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Attributes are written only on change, since setAttributes leads to
        // onWindowAttributesChanged.
        if(attrs.layoutInDisplayCutoutMode != cutoutMode) {
            attrs.layoutInDisplayCutoutMode = cutoutMode;
            window.setAttributes(attrs);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller =
                window.getInsetsController();
            if(controller != null) {
                // Bars stay hidden and reappear briefly after an edge swipe.
                controller.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(android.view.WindowInsets.Type.systemBars());
            }
        } else //noinspection deprecation
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override protected void onResume() {
        super.onResume();
        scheduleFullscreen();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if(focused) scheduleFullscreen();
    }

    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        super.onWindowAttributesChanged(attrs);
        // Reacts only to a forced not-fullscreen flag, which applyFullscreen clears, so its own
        // writes do not schedule it again.
        if(fullscreenReady && hasWindowFocus()
                && (attrs.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0)
            scheduleFullscreen();
    }

    @Override protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Enforce landscape here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Enabled only after the window flags are set, then applied at once.
        fullscreenReady = true;
        scheduleFullscreen();
    }

    /** Keeps landscape regardless of the orientation SDL requests. */
    @Override public void setOrientationBis(int width, int height, boolean resizable, String hint) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Document-provider exports get a default file name and CSV type. */
    @Override public void startActivityForResult(Intent intent, int requestCode) {
        if(Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())
           && !intent.hasExtra(Intent.EXTRA_TITLE)) {
            intent.putExtra(Intent.EXTRA_TITLE, "Tempest-performance.csv");
            intent.setType("text/csv");
        }
        super.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // Deliver Back to the game instead of letting Android handle it.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
        // Sends down then up so the game sees a whole key press; super is never called, so Back
        // does not close the activity here.
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_BACK);
    }

    /** Prefers the slowest mode of at least 119 Hz at the current resolution.
     *  Returns 120 if one was found, otherwise 60. */
    public int requestGameRefresh() {
        // Only modes at the current physical resolution count, so the rate changes without a
        // resolution switch.
        android.view.Display display = getWindowManager().getDefaultDisplay();
        android.view.Display.Mode current = display.getMode();
        android.view.Display.Mode best = null;
        for(android.view.Display.Mode mode : display.getSupportedModes()) {
            if(mode.getPhysicalWidth() != current.getPhysicalWidth()
               || mode.getPhysicalHeight() != current.getPhysicalHeight())
                continue;
            // Among qualifying modes the lowest rate wins: modes of 60, 120 and 144 Hz give 120.
            if(mode.getRefreshRate() >= 119
               && (best == null || mode.getRefreshRate() < best.getRefreshRate()))
                best = mode;
        }
        // Returns 120 whenever any mode qualified, even one of 144 Hz; with none, mode id 0
        // requests no specific mode and 60 is returned.
        int effectiveRate = best != null ? 120 : 60;
        int modeId = best != null ? best.getModeId() : 0;
        // Window and surface changes run on the UI thread, while the rate returns to the caller at
        // once.
        runOnUiThread(() -> {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.preferredDisplayModeId = modeId;
            attrs.preferredRefreshRate = effectiveRate;
            getWindow().setAttributes(attrs);
            // Surface.setFrameRate requires API 30.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mSurface != null)
                mSurface.getHolder().getSurface().setFrameRate(effectiveRate,
                    Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        });
        return effectiveRate;
    }
}
