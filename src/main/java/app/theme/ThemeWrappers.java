/*
 * Builds a themed context in three layers. First it reads one style reference from the view's
 * attributes; if that reference is set and differs from the host's own AppCompat theme, it wraps
 * the host in a new AppCompat ContextThemeWrapper. It then applies each non-zero style resolved
 * from the caller's extra attributes, and finally applies android:theme, or the second entry of
 * themeAttrs when android:theme is unset. Every attribute read resolves against the host, not the
 * new wrapper.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Wraps a context in the theme overlay named by a view's attributes, then applies any extra style attributes and the
 * view's own theme on top of it.
 */
public abstract class ThemeWrappers {

  /**
   * Reads below use fixed indices, so index 0 must stay android:theme and index 1 its fallback.
   */
  public static final int[] themeAttrs = new int[] {
    android.R.attr.theme,
    2130904291,
  };

  public static final int[] wrapperAttrs = new int[] {
    2130903883,
  };

  public static Context wrapContext(Context host, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // With an empty styleAttrs only the overlay and theme layers can apply.
    return wrapContextWithStyles(host, attrs, defStyleAttr, defStyleRes, new int[0]);
  }

  public static Context wrapContextWithStyles(
      Context host,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      int[] styleAttrs) {
    int fragmentStyleId;
    Context context;

    TypedArray wrapperAttrArray = host.obtainStyledAttributes(attrs, wrapperAttrs, defStyleAttr, defStyleRes);
    fragmentStyleId = wrapperAttrArray.getResourceId(0, 0);
    wrapperAttrArray.recycle();

    // Nothing to do without an overlay, or when the host already carries the same one.
    context = (host instanceof androidx.appcompat.view.ContextThemeWrapper wrapper && wrapper.getThemeResId() == fragmentStyleId) ? host : null;
    // Returning host here also skips the extra styles and the theme, so those layers apply only
    // when a new wrapper is made.
    if (fragmentStyleId == 0 || context != null) return host;

    context = new androidx.appcompat.view.ContextThemeWrapper(host, fragmentStyleId);
    Context wrapped = context;

    int count = styleAttrs.length;
    // Ids are collected first so the TypedArray can be recycled before any style is applied; an
    // unresolved attribute stays 0 and is skipped.
    int[] styleAttrIds = new int[count];

    if (count > 0) {
      TypedArray styleAttrArray = host.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
      for (int index = 0; index < count; index++) {
        int styleId = styleAttrArray.getResourceId(index, 0);
        styleAttrIds[index] = styleId;
      }
      styleAttrArray.recycle();
    }

    for (int index = 0; index < count; index++) {
      int styleResId = styleAttrIds[index];
      // Each style is applied with force true, so a later entry in styleAttrs overrides an earlier
      // one on any attribute they share.
      if (styleResId != 0) wrapped.getTheme().applyStyle(styleResId, true);
    }

    // This read passes no defStyleAttr or defStyleRes, unlike the two reads above.
    TypedArray themeArray = host.obtainStyledAttributes(attrs, themeAttrs);
    int themeResId = themeArray.getResourceId(0, 0);
    int themeAttrResId = themeArray.getResourceId(1, 0);
    themeArray.recycle();
    int resolvedThemeId;
    // For example, with android:theme unset (0) and the second attribute naming a style, that
    // style is applied; when both are 0 nothing is applied.
    if (themeResId != 0) resolvedThemeId = themeResId; else resolvedThemeId = themeAttrResId;

    if (resolvedThemeId != 0) wrapped.getTheme().applyStyle(resolvedThemeId, true);

    return wrapped;
  }
}
