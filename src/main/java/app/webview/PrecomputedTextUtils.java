/*
 * Static helpers for PrecomputedText.Params.Builder: one creates a builder from a TextPaint, and
 * the other builds it and discards the result.
 */
package app.webview;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class PrecomputedTextUtils {

    public static PrecomputedText.Params.Builder createBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
