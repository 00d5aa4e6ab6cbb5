package callbacks;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;

import app.webview.AppContext;
import app.webview.TabContainer;

/** A tab was tapped: its stack is shown and the back state follows it. */
public final class TabSelectionListener implements NavigationBarView.OnItemSelectedListener {
    public final TabContainer tabs;

    public TabSelectionListener(TabContainer tabs) {
        this.tabs = tabs;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        tabs.select(item.getItemId());
        AppContext.updateBackState();
        return true;
    }
}
