/*
 * Defines three fixed sample profiles, each pairing a persistence key, a radio view id,
 * description and summary string ids, and three preset scores. fromKey maps a saved key back to
 * its profile.
 */
package cn.teldador.connect;

/** Fixed sample profiles with their preset scores. */
enum SkinSample {
    BALANCED("balanced", R.id.sample_balanced, R.string.skin_balanced_desc,
        R.string.skin_balanced_summary, 82, 78, 85),
    TEXTURE("texture", R.id.sample_texture, R.string.skin_texture_desc,
        R.string.skin_texture_summary, 76, 56, 70),
    TONE("tone", R.id.sample_tone, R.string.skin_tone_desc,
        R.string.skin_tone_summary, 54, 77, 71);

    final String key;
    final int viewId;
    final int description;
    final int summary;
    private final int[] values;

    SkinSample(String key, int viewId, int description, int summary, int... values) {
        this.key = key; this.viewId = viewId; this.description = description;
        this.summary = summary; this.values = values;
    }

    /**
     * Returns a copy, so callers cannot change the preset scores.
     */
    int[] scores() { return values.clone(); }

    static SkinSample fromKey(String value) {
        for (SkinSample sample : values()) if (sample.key.equals(value)) return sample;
        // A null or unknown key yields BALANCED.
        return BALANCED;
    }
}
