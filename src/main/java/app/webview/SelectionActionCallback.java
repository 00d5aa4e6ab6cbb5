package app.webview;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import accessibility.AccessibilityHost;
import E0.c_2;
import F0.i_2;
import F0.t_2;
import encoding.EventEncoder;

/**
 * Floating text-selection toolbar. Its items are the entries of source.menuItems that map to a
 * platform cut, copy, paste or select-all label.
 */
public final class SelectionActionCallback extends ActionMode.Callback2 {
    public final AccessibilityHost source;
    public final RootViewTracker owner;
    public final Rect contentRect;

    public SelectionActionCallback(AccessibilityHost source, RootViewTracker owner, Rect contentRect) {
        this.source = source;
        this.owner = owner;
        this.contentRect = contentRect;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The item id is the item's index in menuItems, so it maps back to the action key. The
        // mode is finished whether or not an action was found.
        String action = (String) i_2.p0((List) this.source.menuItems, item.getItemId());
        if (action != null) {
            RootViewTracker.applyTextState(this.owner, EventEncoder.encodeCommit(this.owner.handle, action));
        }
        mode.finish();
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Map<String, Integer> menuConfig = t_2.m0(new c_2[]{
                new c_2("cut", Integer.valueOf(android.R.string.cut)),
                new c_2("copy", Integer.valueOf(android.R.string.copy)),
                new c_2("paste", Integer.valueOf(android.R.string.paste)),
                new c_2("selectAll", Integer.valueOf(android.R.string.selectAll))});
        int i = 0;
        // The index advances for skipped keys too, so item ids and order stay equal to list
        // positions.
        for (Iterator<String> it = ((List<String>) this.source.menuItems).iterator(); it.hasNext(); i++) {
            String key = it.next();
            // Catches the index wrapping negative past Integer.MAX_VALUE.
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Integer res = menuConfig.get(key);
            if (res != null) {
                menu.add(0, i, i, res);
            }
        }
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Clears the owner's reference to the finished mode.
        this.owner.actionMode = null;
    }

    @Override
    public final void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        // Places the toolbar against the rect given at construction, not the view bounds.
        outRect.set(this.contentRect);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }
}
