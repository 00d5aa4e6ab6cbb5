/*
 * Invokes the stored function with no arguments on every click, ignoring both its result and the
 * clicked view; kind is only stored.
 */
package listeners;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Runs an action on click, such as a toolbar's back navigation. */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ClickListener(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.invoke();
    }
}
