/*
 * Robolectric unit tests for the updater's rules, each called directly rather than through the
 * activity: the throttle and snooze arithmetic of UpdateCheckPolicy, the field checks in the
 * UpdateManager.Release constructor, the URL checks in trustedUrl, and the archive checks in
 * verifyPackage. The release helper builds one valid release description that each test copies and
 * then breaks one field at a time. The signed helper is also used by UpdateJobsTest to give
 * package infos a signer.
 */
package cn.teldador.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * 64 uppercase hex characters, which Release is expected to store in lowercase.
     */
    private static final String SHA = "AB".repeat(32);

    private static JSONObject release() throws JSONException {
        return new JSONObject().put("versionCode", 8).put("versionName", "1.0.1").put("sha256", SHA).put("size", 10)
                .put("url", "https://www.updates.example/download/update.apk");
    }

    @Test public void automaticChecksAreThrottledAndRetriedSooner() {
        UpdateCheckPolicy policy = new UpdateCheckPolicy();
        assertTrue(policy.canCheckAutomatically(0));
        // A started check blocks automatic checks for 60 000 ms: started at 1 000, refused at 60
        // 999 and allowed at 61 000.
        policy.started(1_000); assertFalse(policy.canCheckAutomatically(60_999)); assertTrue(policy.canCheckAutomatically(61_000));
        // Completed with false, automatic checks are allowed again 15 000 ms later (at 115 000);
        // completed with true at 100 000, they are still refused at 159 999.
        policy.completed(100_000, false); assertFalse(policy.canCheckAutomatically(114_999)); assertTrue(policy.canCheckAutomatically(115_000));
        policy.completed(100_000, true); assertFalse(policy.canCheckAutomatically(159_999));
    }

    @Test public void snoozeHoldsOnlyTheSameVersionForAnHour() {
        long hour = UpdateCheckPolicy.REMIND_LATER_MS;
        // Equal codes (7 and 7) are never offered, even with the third argument true.
        assertFalse(UpdateCheckPolicy.shouldOffer(7, 7, true, 0, 0, 0));
        // Code 8 over 7 with the same code 8 snoozed at 1 000 is still held at one millisecond
        // short of REMIND_LATER_MS later.
        assertFalse(UpdateCheckPolicy.shouldOffer(8, 7, false, 8, 1_000, 1_000 + hour - 1));
        // With the third argument true the same snooze does not hold the offer back.
        assertTrue(UpdateCheckPolicy.shouldOffer(8, 7, true, 8, 1_000, 1_000));
        // The snooze holds only the code it names: code 9 is offered despite the snooze on 8.
        assertTrue(UpdateCheckPolicy.shouldOffer(9, 7, false, 8, 1_000, 1_000));
        // At exactly REMIND_LATER_MS after the snooze it no longer holds.
        assertTrue(UpdateCheckPolicy.shouldOffer(8, 7, false, 8, 1_000, 1_000 + hour));
        // A snooze time later than the current time (5 000 against 1 000) does not hold the offer
        // either.
        assertTrue(UpdateCheckPolicy.shouldOffer(8, 7, false, 8, 5_000, 1_000));
    }

    @Test public void releaseRejectsOutOfRangeFields() throws JSONException {
        UpdateManager.Release valid = new UpdateManager.Release(release());
        assertEquals("ab".repeat(32), valid.sha256);
        // The bounds are inclusive at the top: a size of exactly MAX_APK_BYTES and a name like
        // "12.3.4" are accepted.
        new UpdateManager.Release(release().put("versionName", "12.3.4").put("size", UpdateManager.MAX_APK_BYTES));
        // Each entry replaces one field of a valid release, so each rejection is caused by that
        // field alone.
        Object[][] bad = {{"versionCode", 0}, {"versionName", "1.10.0"}, {"sha256", "ab"}, {"size", 0},
                {"size", UpdateManager.MAX_APK_BYTES + 1}, {"url", "https://www.updates.example/other/update.apk"}};
        for (Object[] field : bad) {
            JSONObject object = release().put((String) field[0], field[1]);
            assertThrows(field[0] + "=" + field[1], JSONException.class, () -> new UpdateManager.Release(object));
        }
    }

    @Test public void onlyPlainHttpsBelowDownloadOnTheUpdateHostIsTrusted() throws IOException {
        // An explicit default port 443 is accepted.
        UpdateManager.trustedUrl("https://www.updates.example:443/download/a.apk");
        // The rejected forms are plain http, a host without the www prefix, another port, user
        // info, a fragment and a path below downloads/ instead of download/.
        for (String url : new String[] {"http://www.updates.example/download/a.apk", "https://updates.example/download/a.apk",
                "https://www.updates.example:8443/download/a.apk", "https://user@www.updates.example/download/a.apk",
                "https://www.updates.example/download/a.apk#part", "https://www.updates.example/downloads/a.apk"}) {
            assertThrows(url, IOException.class, () -> UpdateManager.trustedUrl(url));
        }
    }

    static PackageInfo signed(PackageInfo info, String signer) {
        // Sets a single signature made from the given hex string on the package info, the form
        // verifyPackage compares.
        info.signingInfo = new SigningInfo(); shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    @Test public void verifyPackageRefusesAnotherPackageVersionOrSigner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The installed app is given the signer "0a0b", which the archives below either repeat or
        // change.
        signed(shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()), "0a0b");
        File apk = new File(context.getFilesDir(), "update.apk");
        UpdateManager.Release release = new UpdateManager.Release(release());
        // Only the first archive matches in package name, version code 8, version name "1.0.1" and
        // signer; each later one differs in exactly one of these.
        String[][] archives = {{context.getPackageName(), "8", "1.0.1", "0a0b"}, {"other.app", "8", "1.0.1", "0a0b"},
                {context.getPackageName(), "9", "1.0.1", "0a0b"}, {context.getPackageName(), "8", "1.0.2", "0a0b"},
                {context.getPackageName(), "8", "1.0.1", "0c0d"}};
        for (String[] fields : archives) {
            PackageInfo archive = new PackageInfo(); archive.packageName = fields[0];
            archive.setLongVersionCode(Long.parseLong(fields[1])); archive.versionName = fields[2];
            shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed(archive, fields[3]));
            // The comparison against archives[0] is by reference, so only the first row takes the
            // path that must not throw.
            if (fields == archives[0]) UpdateManager.verifyPackage(context, apk, release);
            else assertThrows(String.join(",", fields), IOException.class, () -> UpdateManager.verifyPackage(context, apk, release));
        }
    }
}
