// Stand-in for the host platform (kd.bos): base of a list's plug-ins: the list events the host fires.
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlFilters;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }
}
