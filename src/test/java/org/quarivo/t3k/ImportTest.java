/*
 * Drives TempestActivity's import flow under Robolectric against a local HTTPS MockWebServer.
 * openMenu and enterUrl click through the menu and URL dialogs, and download or awaitResult then
 * poll pollImport until the background download reports a path or an @-prefixed status. The server
 * answers requests in queue order, so each test enqueues its responses before starting a download.
 * Results are checked through pollImport, downloadedBytes, downloadSize and whether the cached
 * file exists, and DiscDownload.copy is also called directly to test the size cap.
 */
package org.quarivo.t3k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final TempestActivity activity = LaunchTest.launch().get();
    /**
     * The path each successful download is expected to return, and which every failed, cancelled
     * or finished download must leave absent.
     */
    private final File destination = new File(activity.getCacheDir(), "disc-download.mdf");
    private final MockWebServer server = new MockWebServer();
    private final byte[] disc = new byte[5000];

    /**
     * Makes a certificate for localhost, has the server present it, and sets HttpsURLConnection's
     * default socket factory to trust it, so HTTPS connections opened afterwards in this JVM
     * accept the test server.
     */
    @Before public void startHttpsServer() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
            .heldCertificate(certificate).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.start();
        // A fixed seed gives the same 5000 bytes on every run.
        new Random(7).nextBytes(disc);
    }

    @After public void stopHttpsServer() throws IOException { server.shutdown(); }

    private AlertDialog openMenu() {
        activity.requestImport();
        // The menu is shown through the main looper, so the looper is drained before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Chooses "Download from URL" and enters text; returns the URL dialog after Download. */
    private AlertDialog enterUrl(String text) {
        shadowOf(openMenu()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Download either accepts or refuses the text, and callers tell which by whether the
        // returned dialog is still showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Polls pollImport() as the game does until the download thread has ended. */
    private String awaitResult() throws InterruptedException {
        // Waits at most 500 polls of 20 ms, about 10 seconds, then polls once more, which relies
        // on pollImport repeating a finished result rather than clearing it.
        for(int i = 0; i < 500 && "@downloading".equals(activity.pollImport()); i++) Thread.sleep(20);
        return activity.pollImport();
    }

    private String download(String path) throws InterruptedException {
        // The dialog must close, showing the URL was accepted, before the result is awaited.
        assertFalse(enterUrl(server.url(path).toString()).isShowing());
        return awaitResult();
    }

    @Test public void menuChoosesLocalOrCancels() {
        shadowOf(openMenu()).clickOnItem(0);
        assertEquals("@local", activity.pollImport());
        openMenu().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@cancel", activity.pollImport());
    }

    @Test public void refusedUrlKeepsTheDialogOpen() {
        for(String text : new String[] {
                "", "http://localhost/a", "https://u:p@localhost/a" }) {
            AlertDialog dialog = enterUrl(text);
            assertTrue(text, dialog.isShowing());
            assertEquals("Enter a valid HTTPS URL",
                ((EditText) shadowOf(dialog).getView()).getError().toString());
            dialog.dismiss();
        }
    }

    @Test public void downloadFollowsRelativeRedirectIntoTheCache() throws Exception {
        // From /a/b the relative location ../disc.mdf resolves to /disc.mdf, which the second
        // recorded request must show.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "../disc.mdf"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(disc)));
        assertEquals(destination.getAbsolutePath(), download("/a/b"));
        server.takeRequest();
        assertEquals("/disc.mdf", server.takeRequest().getPath());
        assertArrayEquals(disc, Files.readAllBytes(destination.toPath()));
        assertEquals(disc.length, activity.downloadedBytes());
        assertEquals(disc.length, activity.downloadSize());
    }

    @Test public void downloadErrorsReachTheGameAndLeaveNoFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("@error:Download server returned HTTP 404", download("/missing"));
        // The redirect target is checked too, so an HTTP location fails just like an HTTP URL
        // typed in.
        server.enqueue(new MockResponse().setResponseCode(301)
            .setHeader("Location", "http://localhost/disc"));
        assertEquals("@error:Enter an HTTPS download URL", download("/moved"));
        // Declares 50 bytes but sends 5 and disconnects, so the body ends early.
        server.enqueue(new MockResponse().setBody("short").setHeader("Content-Length", "50")
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        assertEquals("@error:Incomplete download", download("/short"));
        // 9L << 30 is 9 GiB, over the 8 GiB cap, so the declared length alone rejects it.
        server.enqueue(new MockResponse().setHeader("Content-Length", 9L << 30));
        assertEquals("@error:Image exceeds 8 GiB limit", download("/huge"));
        assertFalse(destination.exists());
    }

    @Test public void bodyPastTheCapStopsBeforeWritingMore() {
        long[] written = { 0 };
        // read(byte[]) reports a full buffer on every call and never ends, so only the cap can
        // stop the copy.
        InputStream endless = new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] bytes) { return bytes.length; }
        };
        OutputStream counter = new OutputStream() {
            @Override public void write(int b) { written[0]++; }
            @Override public void write(byte[] bytes, int offset, int length) { written[0] += length; }
        };
        IOException e = assertThrows(IOException.class,
            () -> DiscDownload.copy(endless, counter, -1, () -> false, (done, total) -> {}));
        assertEquals("Image exceeds 8 GiB limit", e.getMessage());
        // Exactly 8L << 30, or 8589934592, bytes reach the output, so no byte past the cap is
        // written.
        assertEquals(8L << 30, written[0]);
    }

    @Test public void cancelStopsTheDownloadOrAnswersAtOnce() throws Exception {
        // With no download running, cancelling answers @cancel at once.
        activity.cancelDownload();
        assertEquals("@cancel", activity.pollImport());
        // 100 bytes every 50 ms stretches the 5000 bytes to about 2.5 seconds, so the download is
        // still running when it is cancelled.
        server.enqueue(new MockResponse().setBody(new Buffer().write(disc))
            .throttleBody(100, 50, TimeUnit.MILLISECONDS));
        enterUrl(server.url("/slow").toString());
        // enterUrl is used instead of download because that helper would wait for the end; this
        // loop waits up to 5 seconds for the first bytes.
        for(int i = 0; i < 500 && activity.downloadedBytes() == 0; i++) Thread.sleep(10);
        assertEquals("@downloading", activity.pollImport());
        activity.cancelDownload();
        assertEquals("@cancel", awaitResult());
        assertFalse(destination.exists());
    }

    @Test public void finishDeletesTheDownloadAndResets() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(disc)));
        assertEquals(destination.getAbsolutePath(), download("/disc.mdf"));
        activity.finishDownload(true);
        assertFalse(destination.exists());
        assertEquals("", activity.pollImport());
    }
}
