/*
 * Robolectric tests that drive MainActivity through its skin sample screen by clicking buttons and
 * radio buttons found by id or by visible text, then check which views exist. Time-based behaviour
 * is tested by advancing the paused main looper with idle, so the sample report only appears once
 * the preparing delay has been idled through. Each test starts from a fresh activity on the home
 * page; tests that recreate the activity replace the activity field, because the old instance no
 * longer shows the current views.
 */
package cn.teldador.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SkinScreenTest {
    /**
     * setup() runs the activity through create, start and resume, so the home page is already
     * drawn before any test body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Not final, because the recreate tests swap in the new instance and every helper below reads
     * this field.
     */
    private MainActivity activity = controller.get();

    private View view(int id) { return activity.findViewById(id); }
    private void click(int id) { view(id).performClick(); }
    /**
     * Advances the main looper's clock by the given time, running only the posted work that falls
     * due within it.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Searches the whole window for views whose text contains the given string, so it also matches
     * labels inside longer texts.
     */
    private boolean shows(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private void openSkin() { click(R.id.home_skin); }

    /**
     * Checking the radio button before pressing start is what picks the sample the report is built
     * for.
     */
    private void generate(int sample) {
        ((RadioButton) view(sample)).setChecked(true); click(R.id.analysis_start);
    }

    @Test public void startsOnHomeAndOpensSkinScreen() {
        // Home has no start button, so a null lookup proves the skin screen is not showing yet;
        // afterwards balanced is the preselected sample.
        assertNull(view(R.id.analysis_start)); openSkin();
        assertTrue(((RadioButton) view(R.id.sample_balanced)).isChecked());
        assertNotNull(view(R.id.analysis_start));
    }

    @Test public void eachSampleGivesItsReportAfterPreparing() {
        openSkin();
        // Rows follow the order of ids and summaries, and columns follow the bar labels Evenness,
        // Texture and Hydration.
        int[][] expected = {{82, 78, 85}, {76, 56, 70}, {54, 77, 71}};
        int[] ids = {R.id.sample_balanced, R.id.sample_texture, R.id.sample_tone};
        int[] summaries = {R.string.skin_balanced_summary, R.string.skin_texture_summary, R.string.skin_tone_summary};
        for (int index = 0; index < ids.length; index++) {
            generate(ids[index]);
            assertTrue(shows(activity.getString(R.string.skin_preparing_note)));
            // Idling 1099 ms then 1 ms pins the report to appear exactly 1100 ms after start, not
            // a millisecond sooner.
            idle(1099); assertNull(view(R.id.analysis_report));
            idle(1); assertNotNull(view(R.id.analysis_report));
            assertTrue(shows(activity.getString(summaries[index])));
            ArrayList<View> bars = new ArrayList<>();
            for (String label : new String[] {"Evenness", "Texture", "Hydration"}) {
                // Bars are found by content descriptions that begin with the label and " · ", so
                // searching the labels in order puts the bars in that same order.
                activity.getWindow().getDecorView().findViewsWithText(bars, label + " · ", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            }
            assertEquals(3, bars.size());
            // For example, the texture sample must show 76, 56 and 70 as its three progress
            // values.
            for (int row = 0; row < 3; row++) assertEquals(expected[index][row], ((ProgressBar) bars.get(row)).getProgress());
            // Change goes back to the sample choice, so the next loop pass can pick another sample
            // and start again.
            click(R.id.analysis_change);
        }
        // After the last pass the choose screen is showing again.
        assertTrue(shows("Tone focus"));
    }

    @Test public void cancelDuringPreparingReturnsToChoose() {
        openSkin(); generate(R.id.sample_texture); click(R.id.analysis_cancel);
        // Idling well past 1100 ms proves that cancelling also dropped the report already
        // scheduled, not just the preparing view.
        idle(2000);
        assertNull(view(R.id.analysis_report));
        assertTrue(((RadioButton) view(R.id.sample_texture)).isChecked());
    }

    @Test public void changeAndBackNavigation() {
        openSkin(); generate(R.id.sample_tone); idle(1100);
        click(R.id.analysis_change);
        assertTrue(((RadioButton) view(R.id.sample_tone)).isChecked());
        click(R.id.analysis_start); idle(1100);
        // Back from a report returns to the sample choice rather than to home.
        activity.onBackPressed(); assertNotNull(view(R.id.analysis_start));
        // Back while preparing returns to the choice as well, and the idle below proves that no
        // report appears later.
        click(R.id.analysis_start); activity.onBackPressed();
        idle(2000); assertNull(view(R.id.analysis_report)); assertNotNull(view(R.id.analysis_start));
        // Back on the choose screen leaves the skin page for home, and back on home hands over to
        // the default handling, which finishes the activity.
        activity.onBackPressed(); assertNotNull(view(R.id.home_skin));
        activity.onBackPressed(); assertTrue(activity.isFinishing());
    }

    @Test public void openPlanThenBackGoesHome() {
        openSkin(); click(R.id.analysis_start); idle(1100);
        ArrayList<View> found = new ArrayList<>();
        // The plan button has no id, so it is found by its label text.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.open_plan), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(shows(activity.getString(R.string.plan_note)));
        // Back from the plan page goes home, not back to the report.
        activity.onBackPressed(); assertNotNull(view(R.id.home_skin));
    }

    @Test public void recreateKeepsReportButNotPreparing() {
        openSkin(); generate(R.id.sample_texture); idle(1100);
        // Recreation saves and restores state through onSaveInstanceState, so the finished report
        // and its summary must survive it.
        activity = controller.recreate().get();
        assertNotNull(view(R.id.analysis_report));
        assertTrue(shows(activity.getString(R.string.skin_texture_summary)));
        click(R.id.analysis_change); click(R.id.analysis_start);
        // A recreation while preparing drops the pending run: even after 2000 ms no report
        // appears, but the chosen sample is kept.
        activity = controller.recreate().get(); idle(2000);
        assertNull(view(R.id.analysis_report));
        assertTrue(((RadioButton) view(R.id.sample_texture)).isChecked());
    }

    @Test public void unknownOrMissingKeyFallsBackToBalanced() {
        assertEquals(SkinSample.TONE, SkinSample.fromKey("tone"));
        // Any key that is not one of the samples, and also null, maps to the balanced sample
        // instead of failing.
        assertEquals(SkinSample.BALANCED, SkinSample.fromKey("oily"));
        assertEquals(SkinSample.BALANCED, SkinSample.fromKey(null));
    }
}
