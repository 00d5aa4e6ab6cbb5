/*
 * Drives the text-selection action mode for a RootViewTracker. Menu items are built from the
 * action names in source.items, and a tapped item sends its name as a command through
 * applyTextState. Each item's id is its index in source.items, which is how onActionItemClicked
 * maps a click back to a name. Only cut, copy, paste and selectAll get items, labelled with the
 * platform's strings. onGetContentRect places the toolbar at the rect given at construction, and
 * onDestroyActionMode clears the tracker's actionMode.
 */
package app.webview;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import actions.AccessibilityHost;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import encoding.EventEncoder;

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
        // getOrNull yields null for an out-of-range id; then no command is sent, but the mode
        // still closes.
        String action = (String) CollectionsKt.getOrNull((List) this.source.items, item.getItemId());
        if (action != null) {
            RootViewTracker.applyTextState(this.owner, EventEncoder.command(this.owner.handle, action));
        }
        // The mode closes after every click, whether or not a command was sent.
        mode.finish();
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Map<String, Integer> menuConfig = MapsKt.mapOf(new Pair[]{
                new Pair("cut", Integer.valueOf(android.R.string.cut)),
                new Pair("copy", Integer.valueOf(android.R.string.copy)),
                new Pair("paste", Integer.valueOf(android.R.string.paste)),
                new Pair("selectAll", Integer.valueOf(android.R.string.selectAll))});
        int i = 0;
        for (Iterator<String> it = ((List<String>) this.source.items).iterator(); it.hasNext(); i++) {
            String key = it.next();
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Integer res = menuConfig.get(key);
            if (res != null) {
                // Example: items copy, share and paste give copy id 0 and paste id 2. Share uses
                // up index 1 but gets no item, which keeps ids aligned with the list.
                menu.add(0, i, i, res);
            }
        }
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        this.owner.actionMode = null;
    }

    @Override
    public final void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        outRect.set(this.contentRect);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is never changed after creation.
        return false;
    }
}
