/*
 * The launcher activity: builds its views in code into one scrolling column, which is cleared and
 * redrawn for the page showing (home, the skin sample screen or the plan page). It owns the
 * updater and forwards its lifecycle and which page shows to it.
 */
package cn.teldador.connect;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private enum Page { HOME, SKIN, PLAN }

    private LinearLayout column;
    private SkinAnalysis analysis;
    private UpdateManager updates;
    private Page page = Page.HOME;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // SkinAnalysis gets two callbacks: one redraws this activity's column, the other switches
        // to the plan page through show.
        analysis = new SkinAnalysis(this, this::draw, () -> show(Page.PLAN));
        // Restoring the analysis before the first draw means a report saved before recreation is
        // shown straight away.
        analysis.restore(state); updates = new UpdateManager(this);
        // Only onSaveInstanceState writes this key, and valueOf would throw on a name that is not
        // a Page constant.
        if (state != null) page = Page.valueOf(state.getString("page", Page.HOME.name()));
        column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. 40 px at density 2.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this); scroll.addView(column); setContentView(scroll);
        // pageShown is not called here because onResume follows onCreate and calls it.
        draw();
    }

    /**
     * The page is set before drawing, and the updater is told afterwards, so it sees the page that
     * is now showing.
     */
    private void show(Page next) { page = next; draw(); pageShown(); }

    /** The updater offers automatic updates on home only; showing home runs the throttled check. */
    private void pageShown() { updates.setHomeVisible(page == Page.HOME); if (page == Page.HOME) updates.check(false); }

    private void draw() {
        // Clearing first keeps views of the previous page from piling up in the column.
        column.removeAllViews();
        // The skin page is drawn entirely by SkinAnalysis, with no title from this class.
        if (page == Page.SKIN) { analysis.render(column); return; }
        text(page == Page.PLAN ? R.string.plan_title : R.string.app_name, 26, true);
        if (page == Page.PLAN) { text(R.string.plan_note, 15, false); return; }
        // Reset runs before the switch so the skin page draws from a fresh analysis state.
        button(R.string.home_skin, R.id.home_skin).setOnClickListener(view -> { analysis.reset(); show(Page.SKIN); });
        // Passes true, where pageShown passes false for the check it runs on home.
        button(R.string.home_update, R.id.home_update).setOnClickListener(view -> updates.check(true));
    }

    private void text(int value, int sp, boolean bold) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(sp);
        if (bold) text.setTypeface(null, Typeface.BOLD); column.addView(text);
    }

    /**
     * The id lets the tests and later lookups find the button on the redrawn page.
     */
    private Button button(int label, int id) {
        Button button = new Button(this); button.setId(id); button.setText(label); column.addView(button); return button;
    }

    @Override public void onBackPressed() {
        // back returning false means the analysis had no step of its own to undo, so the analysis
        // is left and home is shown.
        if (page == Page.SKIN) { if (!analysis.back()) { analysis.leave(); show(Page.HOME); } }
        else if (page == Page.PLAN) show(Page.HOME);
        else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); analysis.save(state); state.putString("page", page.name());
    }

    @Override protected void onResume() {
        // The updater is resumed before it learns whether home is showing.
        super.onResume(); updates.onResume(); pageShown();
    }

    @Override protected void onPause() { updates.onPause(); super.onPause(); }

    /**
     * The analysis and the updater are closed before the activity itself is torn down.
     */
    @Override protected void onDestroy() { analysis.close(); updates.close(); super.onDestroy(); }
}
