/*
 * Drives a three-stage skin sample screen (choose, preparing, report) and rebuilds its views into
 * a caller-supplied column each time the redraw callback runs. Choosing a sample and pressing
 * generate switches to PREPARING and posts the finish runnable on a main-thread handler, which
 * moves to REPORT and redraws after 1100 ms. The selected sample and the stage are the shared
 * state: render reads them, and the listeners and navigation methods change them. save and restore
 * keep only the sample key and whether the report is showing.
 */
package cn.teldador.connect;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/** Deterministic local sample flow; no camera or face data is used. */
final class SkinAnalysis {
    private static final int INK = 0xFF282523;
    private static final int MUTED = 0xFF756D65;
    private static final int LIGHT = 0xFFF0E3DD;
    private static final int SURFACE = 0xFFFFFEFA;
    private static final int LINE = 0xFFE5DFD6;
    private static final int ROSE = 0xFF925354;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable redraw;
    private final Runnable openPlan;
    private final Runnable finish;

    /**
     * render reads both fields on every redraw; the starting values give the choose screen with
     * the balanced sample selected.
     */
    private Stage stage = Stage.CHOOSE; private SkinSample selected = SkinSample.BALANCED;

    SkinAnalysis(Context context, Runnable redraw, Runnable openPlan) {
        this.context = context; this.redraw = redraw; this.openPlan = openPlan;
        // The stage check means this runnable changes nothing unless the screen is still preparing
        // when it fires.
        finish = () -> { if (stage == Stage.PREPARING) { stage = Stage.REPORT; redraw.run(); } };
    }

    void restore(Bundle state) {
        if (state == null) return;
        // A missing or unknown key falls back to BALANCED through fromKey.
        selected = SkinSample.fromKey(state.getString("skin.sample"));
        // Only the report flag is stored, so a saved PREPARING stage comes back as CHOOSE, and no
        // delayed finish is posted here.
        stage = state.getBoolean("skin.report") ? Stage.REPORT : Stage.CHOOSE;
    }

    void save(Bundle state) {
        state.putString("skin.sample", selected.key);
        state.putBoolean("skin.report", stage == Stage.REPORT);
    }

    /**
     * Returns true only when a running preparation is cancelled; it removes the pending finish and
     * resets the stage but does not redraw, leaving that to the caller.
     */
    boolean leave() {
        if (stage != Stage.PREPARING) return false;
        handler.removeCallbacks(finish); stage = Stage.CHOOSE; return true;
    }

    /**
     * From PREPARING or REPORT this returns to CHOOSE, cancels any pending finish and redraws; on
     * CHOOSE it returns false so the caller can handle back itself.
     */
    boolean back() {
        if (stage == Stage.CHOOSE) return false;
        handler.removeCallbacks(finish); stage = Stage.CHOOSE; redraw.run(); return true;
    }

    /**
     * Restores the starting sample and stage and cancels the pending finish without redrawing.
     */
    void reset() { handler.removeCallbacks(finish); selected = SkinSample.BALANCED; stage = Stage.CHOOSE; }
    /**
     * Passing null removes every callback and message on this handler, finish included.
     */
    void close() { handler.removeCallbacksAndMessages(null); }

    /**
     * Title and intro always come first; the stage then picks which body is appended below them.
     */
    void render(LinearLayout column) {
        text(column, text(R.string.skin_title), 30, INK, true);
        text(column, text(R.string.skin_intro), 14, MUTED, false);
        if (stage == Stage.PREPARING) preparing(column);
        else if (stage == Stage.REPORT) report(column);
        else choose(column);
    }

    private void choose(LinearLayout column) {
        LinearLayout card = card(column);
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.ritual);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(text(R.string.skin_illustration));
        image.setBackground(shape(SURFACE, 12, 0));
        image.setClipToOutline(true);
        card.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(142)));
        text(card, text(R.string.skin_illustration), 11, MUTED, false);

        card = card(column); badge(card, R.string.skin_sample_badge);
        text(card, text(R.string.skin_choose), 18, INK, true);
        RadioGroup group = new RadioGroup(context); group.setOrientation(LinearLayout.VERTICAL);
        // Each option uses its constant's viewId so that group.check and the listener can find it;
        // the current selection gets the lighter background.
        for (SkinSample sample : SkinSample.values()) {
            RadioButton option = new RadioButton(context);
            option.setId(sample.viewId);
            option.setText(profileName(sample) + "\n" + text(sample.description));
            option.setTextSize(14); option.setTextColor(INK);
            option.setButtonTintList(ColorStateList.valueOf(ROSE));
            option.setPadding(dp(10), dp(10), dp(10), dp(10));
            option.setMinHeight(dp(66));
            option.setBackground(shape(sample == selected ? LIGHT : SURFACE, 12, 0));
            LinearLayout.LayoutParams options = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            options.topMargin = dp(5); group.addView(option, options);
        }
        // The initial check happens before the listener is attached, so it does not trigger the
        // listener.
        card.addView(group); group.check(selected.viewId);
        // A new choice updates each option's background and the selected field in place, without
        // calling redraw.
        group.setOnCheckedChangeListener((radios, id) -> {
            for (SkinSample sample : SkinSample.values()) {
                RadioButton option = radios.findViewById(sample.viewId);
                option.setBackground(shape(sample.viewId == id ? LIGHT : SURFACE, 12, 0));
                if (sample.viewId == id) selected = sample;
            }
        });
        action(card, R.string.skin_generate, R.id.analysis_start, () -> {
            // Redrawing first shows the preparing view; finish is then posted to move to REPORT
            // after 1100 ms.
            stage = Stage.PREPARING; redraw.run(); handler.postDelayed(finish, 1100);
        }, true);
        text(card, text(R.string.skin_privacy), 12, MUTED, false);
        text(column, text(R.string.skin_future), 12, MUTED, false);
    }

    private void preparing(LinearLayout column) {
        LinearLayout card = card(column); badge(card, R.string.skin_sample_badge);
        text(card, text(R.string.skin_preparing), 22, INK, true);
        text(card, profileName(selected), 15, ROSE, true);
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true); bar.setIndeterminateTintList(ColorStateList.valueOf(ROSE));
        LinearLayout.LayoutParams progress = new LinearLayout.LayoutParams(MATCH_PARENT, dp(4));
        progress.topMargin = dp(24); progress.bottomMargin = dp(20); card.addView(bar, progress);
        bar.setContentDescription(text(R.string.skin_preparing));
        text(card, text(R.string.skin_preparing_note), 14, MUTED, false).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // leave does not redraw, so the redraw here is what shows the CHOOSE view after
        // cancelling.
        action(card, R.string.cancel, R.id.analysis_cancel, () -> { leave(); redraw.run(); }, false);
    }

    private void report(LinearLayout column) {
        LinearLayout card = card(column); card.setId(R.id.analysis_report);
        badge(card, R.string.skin_sample_badge);
        text(card, text(R.string.skin_report), 21, INK, true).setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        text(card, profileName(selected), 17, ROSE, true);
        text(card, text(selected.summary), 14, MUTED, false);
        text(card, text(R.string.skin_score_notice), 12, MUTED, false);
        // labels, descriptions and the score array are parallel by index, in the order evenness,
        // texture, hydration.
        LinearLayout scores = card(column); int[] labels = {R.string.skin_evenness, R.string.skin_texture, R.string.skin_hydration};
        int[] descriptions = {R.string.skin_evenness_note, R.string.skin_texture_note, R.string.skin_hydration_note};
        int[] values = selected.scores();
        for (int index = 0; index < values.length; index++) {
            LinearLayout heading = new LinearLayout(context); heading.setGravity(Gravity.CENTER_VERTICAL);
            text(heading, text(labels[index]), 16, INK, true).setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // For BALANCED the first row shows the formatted value 82.
            text(heading, context.getString(R.string.skin_score_value, values[index]), 19, ROSE, true);
            scores.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The bar's maximum is 100, so a score of 78 fills 78 percent of it.
            bar.setMax(100); bar.setProgress(values[index]);
            bar.setProgressTintList(ColorStateList.valueOf(ROSE)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(LIGHT));
            bar.setContentDescription(text(labels[index]) + " · " + context.getString(R.string.skin_score_value, values[index]));
            scores.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(6)));
            TextView note = text(scores, text(descriptions[index]), 12, MUTED, false);
            // Rows are separated by 16dp except the row at index 2, the third and last of the
            // three scores.
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); margin.bottomMargin = dp(index == 2 ? 0 : 16);
            note.setLayoutParams(margin);
        }
        card = card(column); text(card, text(R.string.skin_next_title), 18, INK, true);
        text(card, text(R.string.skin_next_note), 14, MUTED, false);
        action(card, R.string.open_plan, View.NO_ID, openPlan, true);
        // Changing returns straight to CHOOSE with the current sample still selected.
        action(card, R.string.skin_change, R.id.analysis_change, () -> { stage = Stage.CHOOSE; redraw.run(); }, false);
        text(column, text(R.string.skin_privacy), 12, MUTED, false);
        text(column, text(R.string.skin_future), 12, MUTED, false);
    }

    private String profileName(SkinSample sample) {
        // TEXTURE and TONE get their own names; any other sample gets the balanced name.
        return text(sample == SkinSample.TEXTURE ? R.string.texture : sample == SkinSample.TONE ? R.string.tone : R.string.balanced);
    }

    private String text(int id) { return context.getString(id); }
    /**
     * Converts dp to pixels and rounds: at density 2.625, dp(18) is round(47.25) = 47.
     */
    private int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    /**
     * stroke is a colour: 0 means no border, and any other value draws a 1dp border in that
     * colour.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }

    /**
     * Builds a vertical rounded panel with a thin border, appends it to column and returns it so
     * the caller can fill it.
     */
    private LinearLayout card(LinearLayout column) {
        LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.setBackground(shape(SURFACE, 20, LINE));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(12); params.bottomMargin = dp(2); column.addView(card, params); return card;
    }

    /**
     * Appends a TextView to parent and returns it so callers can change its layout params or live
     * region.
     */
    private TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) {
        TextView text = new TextView(context); text.setText(value); text.setTextColor(color);
        text.setTextSize(sp); text.setLineSpacing(dp(3), 1); text.setPadding(0, dp(5), 0, dp(5));
        if (bold) text.setTypeface(null, Typeface.BOLD); parent.addView(text); return text;
    }

    /**
     * The badge wraps its content instead of filling the width, with an 8dp gap below it.
     */
    private void badge(LinearLayout parent, int label) {
        TextView badge = text(parent, text(label), 11, ROSE, true); badge.setPadding(dp(10), dp(5), dp(10), dp(5));
        badge.setBackground(shape(LIGHT, 6, 0)); LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        size.bottomMargin = dp(8); badge.setLayoutParams(size);
    }

    /**
     * Appends a full-width button: primary ones are filled, others are outlined, and View.NO_ID
     * leaves the button's id unset.
     */
    private void action(LinearLayout parent, int label, int id, Runnable action, boolean primary) {
        Button button = new Button(context); if (id != View.NO_ID) button.setId(id);
        button.setText(label); button.setAllCaps(false); button.setTextSize(15);
        button.setTextColor(primary ? SURFACE : ROSE);
        button.setBackground(shape(primary ? ROSE : SURFACE, 12, primary ? 0 : LINE));
        button.setElevation(0); button.setStateListAnimator(null);
        button.setPadding(dp(12), dp(10), dp(12), dp(10)); button.setMinHeight(dp(52));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(12);
        parent.addView(button, params); button.setOnClickListener(view -> action.run());
    }

    private enum Stage { CHOOSE, PREPARING, REPORT }
}
