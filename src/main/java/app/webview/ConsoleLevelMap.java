package app.webview;

import android.webkit.ConsoleMessage;

/** Switch table for console message levels: ERROR maps to 1, WARNING to 2, anything else to 0. */
public abstract class ConsoleLevelMap {
    public static final int[] $SwitchMap$android$webkit$ConsoleMessage$MessageLevel;

    static {
        // Indexed by ordinal and sized at runtime. Unset levels keep the array default 0, so every
        // level except ERROR and WARNING maps to 0.
        int[] map = new int[ConsoleMessage.MessageLevel.values ().length];
        // Levels missing on this platform are skipped.
        try {
            map[ConsoleMessage.MessageLevel.ERROR.ordinal ()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[ConsoleMessage.MessageLevel.WARNING.ordinal ()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$android$webkit$ConsoleMessage$MessageLevel = map;
    }
}
