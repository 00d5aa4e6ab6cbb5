/*
 * Checks the container's selected id so that only a real change of tab selects the stack and
 * refreshes the back state; the repeat call for the current tab does nothing. It always returns
 * true, so the bar shows the tapped item as selected.
 */
package callbacks;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;

import app.webview.AppContext;
import app.webview.TabContainer;

/**
 * A tab was tapped: its stack is shown and the back state follows it. TabContainer.select sets
 * the bar's item itself, which calls this again for the tab that is already selected.
 */
public final class TabSelectionListener implements NavigationBarView.OnItemSelectedListener {
    public final TabContainer tabs;

    public TabSelectionListener(TabContainer tabs) {
        this.tabs = tabs;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (tabs.selected != item.getItemId()) {
            tabs.select(item.getItemId());
            AppContext.updateBackState();
        }
        return true;
    }
}
