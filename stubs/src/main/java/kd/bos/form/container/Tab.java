// Stand-in for the host platform (kd.bos): a tab control; selecting a page tells the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        tabSelectListeners.clear();
    }

    /** Shows the page; the client then reports the newly selected page back. */
    public void activeTab(String tabKey) {
        if (tabKey != null && !tabKey.equals(currentTab)) {
            putState("activeTab", tabKey);
            select(tabKey);
        }
    }

    /** The user (or the client) selects a page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }
}
