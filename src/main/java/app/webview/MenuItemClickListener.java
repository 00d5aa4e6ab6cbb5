package app.webview;

import android.view.MenuItem;
import android.widget.PopupMenu;

import support.SelectionHolder;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final SelectionHolder selection;

    public MenuItemClickListener(final SelectionHolder selection) {
        this.selection = selection;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        // The item id is widened to long. Returning true marks the click as handled.
        this.selection.id = (long) menuItem.getItemId();
        return true;
    }
}
