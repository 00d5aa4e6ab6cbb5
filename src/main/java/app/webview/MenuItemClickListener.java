/*
 * Popup menu listener that writes the clicked item's id into a shared LongRef, where any holder of
 * the same ref can read the choice.
 */
package app.webview;

import android.view.MenuItem;
import android.widget.PopupMenu;

import kotlin.jvm.internal.Ref;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final Ref.LongRef selection;

    public MenuItemClickListener(final Ref.LongRef selection) {
        this.selection = selection;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        this.selection.element = (long) menuItem.getItemId();
        // Returning true marks the click as consumed.
        return true;
    }
}
