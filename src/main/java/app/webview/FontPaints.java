/*
 * Resolves a comma-separated font stack into a Typeface and configures one shared Paint with it.
 * obtainPaint splits the family list and strips whitespace and quotes from each entry. It maps
 * generic and ui-* names to built-in typefaces and otherwise asks Typeface.create, treating a
 * DEFAULT result as not found. The first hit, or sans-serif, gets the weight and italic style and
 * is cached. Size, font features and color are set again on every call. Every caller receives the
 * same textPaint, so the returned Paint is reconfigured by the next call.
 */
package app.webview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import encoding.EventEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shared text {@link Paint} set up from a CSS-style font-family list, a weight and an italic flag, with a cache of
 * resolved typefaces keyed on {@code family|weight|italic}.
 */
public final class FontPaints {

    public static final FontPaints instance = new FontPaints();

    /**
     * Looked up by the trimmed, case-preserved name before the built-in names, so an entry here
     * takes precedence over them.
     */
    public static final HashMap<String, Typeface> typefaceByName = new HashMap<>();
    /**
     * Keys hold the whole unsplit family string, so the same stack spelled differently is resolved
     * and cached separately.
     */
    public static final HashMap<String, Typeface> typefaceCache = new HashMap<>();
    public static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public static final Rect measureBounds = new Rect();

    public static Bitmap sharedBitmap;

    public static Paint obtainPaint(String family, double size, long weight, boolean italic, boolean noKern) {
        // For example, family "Inter, sans-serif" with weight 700 and italic false gives the key
        // "Inter, sans-serif|700|false".
        String key = family + "|" + weight + "|" + italic;
        Typeface typeface = typefaceCache.get(key);
        if (typeface == null) {
            Typeface base = null;
            // Walk the font stack: the first family that resolves to a typeface wins.
            for (String name : (List<String>) kotlin.text.StringsKt.split(family, new char[] { ',' }, false, 0)) {
                String entry = kotlin.text.StringsKt.trim((CharSequence) name).toString();
                // Strip leading and trailing quote characters.
                int start = 0;
                // Trace for 'Roboto' (length 8): start skips the leading quote to 1 and end backs
                // up from 7 to 6, giving Roboto. An all-quote or empty entry leaves start past end
                // and yields "".
                int end = entry.length() - 1;
                boolean startFound = false;
                while (start <= end) {
                    char ch = entry.charAt(startFound ? end : start);
                    boolean isQuote = ch == '"' || ch == '\'';
                    if (!startFound) {
                        if (!isQuote) {
                            startFound = true;
                        } else {
                            start++;
                        }
                    } else {
                        if (!isQuote) {
                            break;
                        }
                        end--;
                    }
                }
                String trimmed = entry.subSequence(start, end + 1).toString();
                Typeface resolved = typefaceByName.get(trimmed);
                if (resolved == null) {
                    String lower = trimmed.toLowerCase(Locale.ROOT);
                    switch (lower) {
                        case "-apple-system":
                        case "system-ui":
                        case "ui-sans-serif":
                        // A trailing or doubled comma produces an empty entry, which resolves here
                        // to sans-serif and ends the walk.
                        case "":
                            resolved = Typeface.SANS_SERIF;
                            break;
                        case "ui-monospace":
                            resolved = Typeface.MONOSPACE;
                            break;
                        case "ui-serif":
                            resolved = Typeface.SERIF;
                            break;
                        case "sans-serif":
                            resolved = Typeface.SANS_SERIF;
                            break;
                        case "monospace":
                            resolved = Typeface.MONOSPACE;
                            break;
                        case "serif":
                            resolved = Typeface.SERIF;
                            break;
                        default:
                            Typeface found = Typeface.create(trimmed, 0);
                            // Unknown names come back as the default face, so a result equal to
                            // DEFAULT counts as not found and the walk moves on.
                            resolved = Objects.equals(found, Typeface.DEFAULT) ? null : found;
                            break;
                    }
                }
                if (resolved != null) {
                    base = resolved;
                    break;
                }
            }
            if (base == null) base = Typeface.SANS_SERIF;
            if (Build.VERSION.SDK_INT >= 28) {
                // The long weight is cast to int and then passed through EventEncoder.clamp with
                // bounds 1 and 1000, the range the API 28 Typeface.create overload accepts.
                int weightClamp = EventEncoder.clamp((int) weight, 1, 1000);
                typeface = Typeface.create(base, weightClamp, italic);
            } else {
                // Before API 28 only bold or normal exists: weight 600 and above becomes bold, so
                // 500 stays normal.
                int style = (weight >= 600 ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : Typeface.NORMAL);
                typeface = Typeface.create(base, style);
            }
            // Once the cache holds more than 256 entries it is emptied completely before the new
            // entry is stored.
            if (typefaceCache.size() > 256) typefaceCache.clear();
            typefaceCache.put(key, typeface);
        }
        Paint paint = textPaint;
        paint.setTypeface(typeface);
        paint.setTextSize((float) size);
        // Ligatures are always off; kerning is turned off as well when requested.
        paint.setFontFeatureSettings(noKern ? "'liga' 0, 'clig' 0, 'kern' 0" : "'liga' 0, 'clig' 0");
        // The color is reset to white on every call, so a caller that needs another color must set
        // it afterwards.
        paint.setColor(Color.WHITE);
        return paint;
    }
}
