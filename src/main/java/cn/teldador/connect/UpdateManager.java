/*
 * Checks a remote JSON manifest for a newer build of the app, offers it in a dialog, downloads and
 * verifies the APK, and hands it to the system installer. Checks and downloads run on one
 * background thread and post their results to the main thread. All dialog and pending-offer fields
 * are touched only on the main thread, while the atomic flags and the volatile connection are
 * shared with the worker. The owning activity must forward onResume, onPause and setHomeVisible,
 * and call close when it is torn down, which stops work and drops any posted callbacks.
 */
package cn.teldador.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManager {
    /**
     * 150 shifted left by 20 is 157,286,400 bytes, which is 150 MiB, the upper bound a manifest
     * may announce.
     */
    static final long MAX_APK_BYTES = 150L << 20;
    static final String MANIFEST = "https://www.updates.example/download/update.json";

    interface ReleaseSource { Release read() throws Exception; }
    /**
     * Parses one manifest object and rejects it with JSONException if any field is out of range,
     * so a constructed Release always has validated fields.
     */
    static final class Release {
        final int code; final String version; final String url; final String sha256; final long size; final JSONObject notes;
        Release(JSONObject object) throws JSONException {
            code = object.getInt("versionCode"); version = object.getString("versionName"); url = object.getString("url");
            // The digest is lowercased here so that it can be compared with the lowercase output
            // of hex.
            sha256 = object.getString("sha256").toLowerCase(Locale.ROOT); size = object.getLong("size"); notes = object.optJSONObject("notes");
            // The version pattern accepts any number of major digits but exactly one digit each
            // for minor and patch, so "12.3.4" passes and "1.10.0" is rejected.
            if (code < 1 || !version.matches("[0-9]+\\.[0-9]\\.[0-9]") || !sha256.matches("[0-9a-f]{64}") || size < 1 || size > MAX_APK_BYTES)
                throw new JSONException("Invalid release metadata");
            // Rethrowing as JSONException means a bad download URL fails the whole manifest, just
            // like a bad field would.
            try { trustedUrl(url); } catch (IOException ignored) { throw new JSONException("Invalid update URL"); }
        }
    }

    private final Activity activity;
    private final ReleaseSource source;
    /**
     * Because there is one thread, a download queued while a check is running waits until the
     * check finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UpdateCheckPolicy policy = new UpdateCheckPolicy();
    /**
     * checking and downloading each let only one operation of their kind run at a time. cancelled
     * is read by the download loop on the worker.
     */
    private final AtomicBoolean checking = new AtomicBoolean(), downloading = new AtomicBoolean(), cancelled = new AtomicBoolean();
    /**
     * Holds whichever request is in flight, so that the Cancel button or close can disconnect it
     * from the main thread.
     */
    private volatile HttpURLConnection connection;
    private AlertDialog offer, permissionDialog;
    private Release offered, pending;
    private File staged;
    private boolean foreground, homeVisible, pendingManual, offerManual, waitingForPermission, installPending, closed;

    UpdateManager(Activity activity) { this(activity, null); }
    /**
     * With a null source, checks fetch the manifest over the network through readRelease.
     */
    UpdateManager(Activity activity, ReleaseSource source) { this.activity = activity; this.source = source == null ? this::readRelease : source; }

    // Only plain HTTPS URLs below /download/ on the update host are accepted.
    static URL trustedUrl(String value) throws IOException {
        URL url = new URL(value);
        // A port of -1 means none was given, so only the default port or 443 passes. User info and
        // a fragment are rejected even when the host and path match.
        if (!"https".equals(url.getProtocol()) || !"www.updates.example".equals(url.getHost()) || (url.getPort() != -1 && url.getPort() != 443) ||
                url.getUserInfo() != null || url.getRef() != null || !url.getPath().startsWith("/download/"))
            throw new IOException("Untrusted update origin");
        return url;
    }

    private HttpURLConnection connect(String value) throws IOException {
        HttpURLConnection result = (HttpURLConnection) trustedUrl(value).openConnection();
        // The field is set before the response is awaited, so a cancel can abort a stalled
        // connect. Redirects are off, so a 3xx reply counts as a failure and the request can never
        // leave the URL that was checked.
        connection = result; result.setInstanceFollowRedirects(false); result.setConnectTimeout(15_000); result.setReadTimeout(30_000);
        result.setRequestProperty("Cache-Control", "no-cache");
        if (result.getResponseCode() != HttpURLConnection.HTTP_OK) { result.disconnect(); throw new IOException("Update request failed"); }
        return result;
    }

    Release readRelease() throws Exception {
        HttpURLConnection result = connect(MANIFEST);
        try (InputStream input = result.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; for (int read; (read = input.read(buffer)) != -1; ) {
                // The limit is checked before writing, so a body of exactly 65,536 bytes is
                // accepted and one byte more is rejected.
                if (output.size() + read > 65_536) throw new IOException("Update metadata too large");
                output.write(buffer, 0, read);
            }
            // Any parse or validation failure propagates to the caller, where check treats it as a
            // failed check.
            return new Release(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } finally { result.disconnect(); connection = null; }
    }

    void check(boolean manual) {
        // Nothing starts while the activity is gone or in the background, or while a download,
        // permission step, install or visible dialog is active. presentPending may show a deferred
        // offer here instead of starting a new request.
        if (!alive() || !foreground || (!manual && !homeVisible) || downloading.get() || waitingForPermission || installPending ||
                (permissionDialog != null && permissionDialog.isShowing()) || presentPending() || (offer != null && offer.isShowing())) return;
        long now = SystemClock.elapsedRealtime();
        // Since && binds tighter than ||, a manual check skips the throttle, but both kinds still
        // need to win the checking flag.
        if (!manual && !policy.canCheckAutomatically(now) || !checking.compareAndSet(false, true)) return;
        policy.started(now); if (manual) message(R.string.update_checking);
        worker.execute(() -> {
            try {
                Release release = source.read();
                // 7 is the version code of this build.
                main.post(() -> { checking.set(false); policy.completed(SystemClock.elapsedRealtime(), true); if (!alive()) return;
                    if (release.code <= 7) { if (manual && foreground) message(R.string.update_latest); }
                    else if (shouldOffer(release, manual)) { if (foreground && (manual || homeVisible)) showOffer(release, manual); else defer(release, manual); } });
            } catch (Exception ignored) { main.post(() -> { checking.set(false); policy.completed(SystemClock.elapsedRealtime(), false);
                if (manual && alive() && foreground) message(R.string.update_check_failed); }); }
        });
    }

    /**
     * If nothing was dismissed yet, the default of 0 for both the version and the time is what
     * gets passed to the policy.
     */
    private boolean shouldOffer(Release release, boolean manual) {
        SharedPreferences preferences = activity.getSharedPreferences("evol-updates", Activity.MODE_PRIVATE);
        return UpdateCheckPolicy.shouldOffer(release.code, 7, manual,
                preferences.getInt("dismissedVersion", 0), preferences.getLong("dismissedAt", 0), System.currentTimeMillis());
    }

    private void defer(Release release, boolean manual) {
        // Keeps the highest version seen. The manual flag survives re-deferring the same code: a
        // pending manual 9 plus an automatic 9 stays manual, but an automatic 10 replaces it as
        // non-manual.
        if (pending == null || release.code >= pending.code) { pendingManual = manual || (pending != null && pending.code == release.code && pendingManual); pending = release; }
    }
    private boolean presentPending() {
        // A deferred automatic offer waits for the home screen, while a manual one only needs the
        // foreground.
        Release release = pending; if (release == null || !foreground || (!pendingManual && !homeVisible)) return false;
        // Pending is cleared before re-asking the policy, so a release dismissed in the meantime
        // is dropped rather than retried.
        pending = null; boolean manual = pendingManual; pendingManual = false; if (!shouldOffer(release, manual)) return false; showOffer(release, manual); return true;
    }
    /**
     * Only automatic offers are withdrawn when home is hidden. An offer the user asked for stays
     * open.
     */
    void setHomeVisible(boolean visible) { homeVisible = visible; if (!visible && offer != null && offer.isShowing() && !offerManual) deferOffer(); }
    /**
     * dismiss does not fire the cancel listener, so a withdrawn offer is not recorded as "later".
     * The dismiss listener then clears offered after defer has used it.
     */
    private void deferOffer() { if (offer != null && offer.isShowing()) { if (offered != null) defer(offered, offerManual); offer.dismiss(); } }
    private void remindLater(Release release) {
        // Stores the version and wall-clock time that shouldOffer passes to the policy on later
        // checks.
        activity.getSharedPreferences("evol-updates", Activity.MODE_PRIVATE).edit()
                .putInt("dismissedVersion", release.code).putLong("dismissedAt", System.currentTimeMillis()).apply();
    }

    private void showOffer(Release release, boolean manual) {
        if (offer != null && offer.isShowing()) return;
        String tag = activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        // Looks up the exact language tag first, then "zh-CN" for any Chinese tag or "en"
        // otherwise, and shows nothing if neither key exists.
        String notes = release.notes == null ? "" : release.notes.optString(tag, release.notes.optString(tag.startsWith("zh") ? "zh-CN" : "en", ""));
        offerManual = manual; offered = release;
        offer = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.update_available, release.version))
                .setMessage(notes + "\n\n" + activity.getString(R.string.update_install_notice) + "\n\n" +
                        activity.getString(R.string.update_remind_note))
                .setNegativeButton(R.string.update_later, (dialog, which) -> remindLater(release))
                .setPositiveButton(R.string.update_download, (dialog, which) -> download(release)).create();
        // Outside touches are ignored, but the back key still cancels, and the listener below
        // counts that as "later".
        offer.setCanceledOnTouchOutside(false);
        offer.setOnCancelListener(dialog -> remindLater(release));
        AlertDialog dialog = offer;
        // The identity test stops a late dismiss of an older dialog from clearing a newer offer.
        dialog.setOnDismissListener(ignored -> { if (offer == dialog) { offer = null; offered = null; } });
        dialog.show();
    }

    private void download(Release release) {
        // Only one download runs at a time. The worker's finally block releases the flag.
        if (!downloading.compareAndSet(false, true)) return;
        cancelled.set(false);
        progress = new ProgressDialog(activity);
        progress.setTitle(R.string.update_downloading);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (dialog, which) -> {
            // Disconnecting makes a blocked read on the worker fail, so cancelling does not wait
            // for the next chunk.
            cancelled.set(true); HttpURLConnection open = connection; if (open != null) open.disconnect();
        });
        progress.show();
        worker.execute(() -> {
            File partial = null;
            try {
                // The file is written under a partial name and only renamed into place after every
                // check passes.
                partial = new File(activity.getFilesDir(), "updates/update.part.apk");
                File parent = partial.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create update directory");
                HttpURLConnection result = connect(release.url);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0; int lastPercent = -1;
                try (InputStream input = result.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                        // Stops as soon as the body exceeds the announced size, instead of filling
                        // storage up to the end of the stream.
                        total += read; if (total > release.size) throw new IOException("APK size mismatch");
                        digest.update(buffer, 0, read); output.write(buffer, 0, read);
                        // For example, with 1,000,000 bytes announced and 32,768 received, the
                        // progress is 3. A post happens only when the percentage changes, so there
                        // are at most 101 posts.
                        int percent = (int) (total * 100 / release.size); if (percent != lastPercent) { lastPercent = percent;
                            main.post(() -> { if (alive() && progress != null) progress.setProgress(percent); }); }
                    }
                } finally { result.disconnect(); connection = null; }
                // A short body fails here as well, because the size must match exactly and not
                // just stay under the limit.
                if (total != release.size || !hex(digest.digest()).equals(release.sha256)) throw new IOException("APK checksum mismatch");
                verifyPackage(activity, partial, release);
                File destination = ApkProvider.file(activity);
                // The old staged APK is deleted first, and a failure to delete aborts the update
                // rather than leaving a mix of files.
                if (destination.exists() && !destination.delete()) throw new IOException("Cannot replace update");
                if (!partial.renameTo(destination)) throw new IOException("Cannot stage update");
                // A cancel that arrives after staging still prevents the install. The verified
                // file stays on disk.
                main.post(() -> { dismissProgress(); if (alive() && !cancelled.get()) {
                    staged = destination; installPending = true; if (foreground) installOrRequestPermission(); } });
            } catch (Exception ignored) {
                // Every failure path removes the partial file, and the result of the delete is
                // ignored.
                if (partial != null) partial.delete();
                main.post(() -> { dismissProgress(); if (alive() && !cancelled.get()) message(R.string.update_download_failed); });
            } finally { downloading.set(false); }
        });
    }

    // The downloaded APK must be this package, the announced version, and signed by the same certificates.
    static void verifyPackage(Context context, File apk, Release release) throws Exception {
        // Android 28 and later expose signing certificates through signingInfo, while older
        // versions use the signatures array.
        PackageManager manager = context.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), flags);
        if (update == null || !context.getPackageName().equals(update.packageName) ||
                (Build.VERSION.SDK_INT >= 28 ? update.getLongVersionCode() : update.versionCode) != release.code ||
                !release.version.equals(update.versionName) || !signers(update).equals(signers(current))) throw new IOException("APK identity mismatch");
    }

    /**
     * Turns each signer certificate into its SHA-256 hex digest and sorts the list, so the
     * comparison ignores signer order but not the number of signers.
     */
    private static List<String> signers(PackageInfo info) throws Exception {
        android.content.pm.Signature[] raw = Build.VERSION.SDK_INT >= 28
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        if (raw == null || raw.length == 0) throw new IOException("Unsigned APK");
        List<String> result = new ArrayList<>();
        for (android.content.pm.Signature signature : raw) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        Collections.sort(result); return result;
    }

    static String hex(byte[] bytes) {
        // Masking with 255 turns a negative byte into its unsigned value, so -1 becomes 255 and
        // prints as "ff".
        StringBuilder result = new StringBuilder(); for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255)); return result.toString();
    }

    private void installOrRequestPermission() {
        // installPending is cleared once an attempt starts, so onResume does not repeat it after
        // the installer has been launched.
        if (!foreground || staged == null || !staged.isFile()) return; installPending = false;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            permissionDialog = new AlertDialog.Builder(activity).setTitle(R.string.update_permission_title)
                    .setMessage(R.string.update_permission_message).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.update_open_settings, (dialog, which) -> {
                        // The flag is set before leaving for Settings, so that onResume knows to
                        // re-test the permission when the user returns.
                        try { waitingForPermission = true; activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()))); }
                        catch (ActivityNotFoundException ignored) { waitingForPermission = false; message(R.string.update_install_failed); }
                    }).create();
            permissionDialog.show(); return;
        }
        try {
            Uri uri = ApkProvider.uri(activity);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the URI with the read-grant flag, so the installer can open the
            // file through the provider.
            intent.setClipData(ClipData.newRawUri("App update", uri)); activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) { message(R.string.update_install_failed); }
    }

    void onResume() { foreground = true; if (waitingForPermission) { waitingForPermission = false;
        // The early return means no deferred offer is shown on the same resume that follows the
        // Settings screen.
        if (activity.getPackageManager().canRequestPackageInstalls()) installOrRequestPermission(); else message(R.string.update_permission_message); return; }
        // A staged install takes priority over a pending offer. Only manual offers are shown on
        // resume, and automatic ones wait for setHomeVisible and check.
        if (installPending) installOrRequestPermission(); else if (pendingManual) presentPending(); }
    /**
     * Leaving the foreground withdraws a visible offer into pending, so it can be shown again
     * later.
     */
    void onPause() { foreground = false; deferOffer(); }
    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }
    private ProgressDialog progress;
    private void message(int value) { if (alive()) Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }
    private void dismissProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    void close() {
        // closed makes alive false first, so any UI callback that still runs does nothing.
        closed = true; cancelled.set(true); pending = null; HttpURLConnection open = connection; if (open != null) open.disconnect();
        // shutdownNow interrupts the worker, which the download loop checks. Removing the
        // handler's callbacks discards any results already posted.
        worker.shutdownNow(); main.removeCallbacksAndMessages(null); dismissProgress();
        if (offer != null) offer.dismiss(); if (permissionDialog != null) permissionDialog.dismiss();
    }
}
