/*
 * Robolectric tests that run the updater end to end through MainActivity against a local HTTPS
 * server process, started once for the whole class and fed through the files that publish writes.
 * Each test publishes a release description and APK bytes, starts the activity, and waits in
 * polling loops that idle the main looper until an offer dialog, a toast or a started intent shows
 * up. The device side is set up through Robolectric's package manager shadow, which tells it the
 * app's signer and what the downloaded archive holds, so that package verification can pass.
 */
package cn.teldador.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The updater's jobs through MainActivity, against the stand-in update host in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Every published APK carries these exact bytes, so the tests can compare what the provider
     * serves against them and hash them for the release description.
     */
    private static final byte[] APK = "a signed update package".getBytes(StandardCharsets.UTF_8);
    private static File folder;
    private static Process server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass public static void startServer() throws Exception {
        folder = Files.createTempDirectory("updates").toFile();
        // Launches the server as a separate JVM running the source file directly, with the
        // temporary folder as the directory it serves; its output is discarded.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", folder.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls for a TCP connection on the loopback port 443 every 100 ms; once 30 s have passed
        // the last refused connection is rethrown and the class fails to start.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) { return; }
            catch (Exception refused) { if (System.currentTimeMillis() > end) throw refused; }
        }
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    /**
     * Overwrites both served files, so every test starts from whatever it publishes last; the
     * version name is derived from the code, e.g. code 8 gives "1.0.1" and code 9 gives "1.0.2".
     */
    private static void publish(int code, String url, String sha256, long size) throws Exception {
        Files.write(new File(folder, "update.apk").toPath(), APK);
        Files.writeString(new File(folder, "update.json").toPath(), "{\"versionCode\":" + code + ",\"versionName\":\"1.0." + (code - 7) +
                "\",\"url\":\"https://www.updates.example/" + url + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size +
                ",\"notes\":{\"en\":\"Faster start\",\"zh-CN\":\"启动更快\"}}");
    }

    /**
     * The default release is consistent: a download path below download/, the real SHA-256 of APK
     * and its exact length.
     */
    private static void publish(int code) throws Exception { publish(code, "download/update.apk", sha256(APK), APK.length); }

    /**
     * Uses UpdateManager's own hex formatting, so the published digest is written in the same form
     * the updater checks against.
     */
    private static String sha256(byte[] bytes) throws Exception { return UpdateManager.hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms and fails after 15 s; idling the main looper on each
        // round lets results posted to the main thread arrive while the download and server work
        // in their own threads.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); }

    private static AlertDialog offer() {
        // Only the latest dialog is inspected, and only one that is showing with a title starting
        // "Version " counts as an offer, so permission dialogs or dismissed offers return null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString().startsWith("Version ") ? dialog : null;
    }

    private static AlertDialog awaitOffer() throws InterruptedException { await(() -> offer() != null); return offer(); }

    private void awaitToast(int text) throws InterruptedException {
        await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs a manual check, which has to wait until the automatic one has finished. */
    private void checkManually() throws InterruptedException {
        // Clearing toasts first stops a checking toast left over from an earlier check from ending
        // the wait at once.
        ShadowToast.reset();
        await(() -> { activity.findViewById(R.id.home_update).performClick();
            return activity.getString(R.string.update_checking).equals(ShadowToast.getTextOfLatestToast()); });
    }

    /** Tells the device's package manager who signed the app and what the downloaded archive holds. */
    private void deviceKnowsArchive() {
        // The installed app and the archive get the same signer string, so the signer comparison
        // in verifyPackage passes.
        UpdateRulesTest.signed(shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()), "0a0b0c");
        PackageInfo archive = new PackageInfo(); archive.packageName = activity.getPackageName();
        // Version code 8 and name "1.0.1" match what publish(8) announces, so the archive agrees
        // with the release description.
        archive.setLongVersionCode(8); archive.versionName = "1.0.1";
        // The archive info is registered for the partial download path, which is where the
        // downloaded file sits while it is checked, before it is renamed to the staged file.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getFilesDir(), "updates/update.part.apk").getPath(),
                UpdateRulesTest.signed(archive, "0a0b0c"));
    }

    @Test public void automaticCheckOffersNewerVersionWithNotes() throws Exception {
        publish(8); start();
        AlertDialog dialog = awaitOffer();
        // The title is built from the published version name, here "1.0.1" from code 8.
        assertEquals("Version 1.0.1 is available", shadowOf(dialog).getTitle().toString());
        // The message starts with the English notes followed by a blank line, with further text
        // after it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Faster start\n\n"));
    }

    /**
     * A Traditional Chinese locale still gets the zh-CN notes from the release description.
     */
    @Config(qualifiers = "zh-rTW")
    @Test public void chineseLocaleGetsChineseNotes() throws Exception {
        publish(9); start();
        assertTrue(shadowOf(awaitOffer()).getMessage().toString().startsWith("启动更快\n\n"));
    }

    @Test public void laterSnoozesAutomaticButNotManualOffers() throws Exception {
        publish(8); start();
        // The negative button is the snooze; the 61 s idle then takes the clock past the automatic
        // check's throttle before home is shown again.
        awaitOffer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        // Going to the skin page and back shows home again, which runs another automatic check
        // under the snooze.
        activity.findViewById(R.id.home_skin).performClick(); activity.onBackPressed();
        checkManually();
        // A manual check must still bring up the snoozed version.
        awaitOffer();
    }

    @Test public void manualCheckReportsLatestOrFailure() throws Exception {
        // A published code of 7 makes the manual check report the latest-version toast instead of
        // an offer.
        publish(7); start(); checkManually(); awaitToast(R.string.update_latest);
        // A truncated description cannot be parsed, so the check must report failure.
        Files.writeString(new File(folder, "update.json").toPath(), "{\"versionCode\":");
        checkManually(); awaitToast(R.string.update_check_failed);
        // A download path outside download/ is refused as well, so this release description fails
        // the check too.
        publish(8, "other/update.apk", sha256(APK), APK.length);
        checkManually(); awaitToast(R.string.update_check_failed);
    }

    @Test public void downloadVerifiesStagesAndInstallsAfterPermission() throws Exception {
        publish(8); start(); deviceKnowsArchive();
        // Accepting the offer starts the download; because installs from unknown sources are not
        // yet allowed, the updater then asks for that permission.
        awaitOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog.isShowing() && activity.getString(R.string.update_permission_title).equals(shadowOf(dialog).getTitle().toString()); });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The permission dialog's positive button opens the system settings screen for unknown app
        // sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission and then pausing and resuming the activity is what lets the
        // updater go on to start the installer.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ApkProvider.uri(activity), install.getData());
        // The installer intent points at ApkProvider, and reading through it must yield exactly
        // the downloaded bytes.
        try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(APK, input.readAllBytes()); }
        // The partial file is gone because it was renamed into the staged file once it had been
        // checked.
        assertFalse(new File(activity.getFilesDir(), "updates/update.part.apk").exists());
    }

    @Test public void mismatchedDownloadFailsAndLeavesNoFile() throws Exception {
        // The announced digest belongs to other bytes, so the downloaded APK fails its hash check.
        publish(8, "download/update.apk", sha256("other bytes".getBytes(StandardCharsets.UTF_8)), APK.length); start(); deviceKnowsArchive();
        awaitOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.update_download_failed);
        // Now the digest is right but the announced size is one byte too large, which must fail
        // the download too.
        publish(8, "download/update.apk", sha256(APK), APK.length + 1);
        checkManually(); awaitOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reset is needed because the latest toast already shows the failure text from the first
        // attempt.
        ShadowToast.reset(); awaitToast(R.string.update_download_failed);
        assertFalse(new File(activity.getFilesDir(), "updates/update.part.apk").exists());
        // After either failure neither the partial file nor the staged file remains.
        assertFalse(ApkProvider.file(activity).exists());
    }

    @Test public void automaticOfferIsWithdrawnOffHomeAndShownAgain() throws Exception {
        publish(8); start();
        AlertDialog first = awaitOffer();
        activity.findViewById(R.id.home_skin).performClick();
        // Leaving home withdraws an automatic offer that is already showing.
        assertFalse(first.isShowing());
        activity.onBackPressed();
        // Coming back home shows a new dialog instance rather than the dismissed one.
        AlertDialog again = offer(); assertNotSame(first, again);
        // Pausing hides the offer and resuming shows it again.
        controller.pause(); assertFalse(again.isShowing());
        controller.resume(); assertTrue(offer().isShowing());
    }
}
