/*
 * Configures the merge bill list, which can be opened with custom parameters "filter" (a
 * serialized QFilter) and "org". The serialized filter is added to every list query, and its
 * mergedate values become the defaults of the mergedate filter column. Organization filters are
 * limited to permitted organizations that have an enabled book. The default organization comes
 * from the "org" parameter, the filter's org condition, or the current request org, and is stored
 * in the page cache under "org". Toolbar clicks go through a period guide confirmation, and its
 * answer is handled in confirmCallBack.
 */
package kd.fi.fa.formplugin.merge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaMergeBillListPlugin extends AbstractListPlugin {

  private static final String IS_CLICK_ORG = "isClickOrg";

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);
    // The shared permission helper runs first, so the org handling below overrides what it set on
    // the same columns.
    FaFormPermissionUtil.filterContainerInitV2(args,getPageCache(),this.getView().getPageId());

    List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

    FormShowParameter formShowParameter = this.getView().getFormShowParameter();

    Map<String, Object> paramMap = formShowParameter.getCustomParams();

    Object sFilter = paramMap.get("filter");
        QFilter[] qFilters = null;
        if (sFilter != null) {
          QFilter filters = QFilter.fromSerializedString(sFilter + "");
          // The recombined array is searched below for the conditions on mergedate and org.
          qFilters = filters.recombine();
          DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
          for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            if ("mergedate".equals(fieldName)) {
              // Each mergedate condition value must be a Date, or the cast throws. The values are
              // formatted to day precision so the filter column can show them as defaults.
              List<Object> mergeDateDefValues = Stream.of(qFilters).filter(v -> "mergedate".equals(v.getProperty())).map(v -> df.format((Date) v.getValue()))
                      .collect(Collectors.toList());
              commFilter.setDefaultValues(mergeDateDefValues);
            }
          }
        }

    for (FilterColumn listFilter : listFilterColumns) {
      CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
      String fieldName = commFilter.getFieldName();

      if ("org.id".equals(fieldName) || "org.number".equals(fieldName)
        || "org.name".equals(fieldName)) {

        // The parameter must be a String, or the cast throws. When it is present, its id is used
        // as the default and the combo items are left unchanged.
        String orgFilterObjId = (String)paramMap.get("org");
        if (orgFilterObjId != null) {
          String defaultOrgId = orgFilterObjId;
          commFilter.setDefaultValue(defaultOrgId);
          this.getPageCache().put("org", defaultOrgId);
        } else {

              String billFormID = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getEntityId();
              List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);
              commFilter.setComboItems(comboItems);
              // With no permitted organizations, no default is chosen and the page cache "org"
              // entry is not written.
              if (comboItems.size() > 0) {
                String defaultOrgId = getDefaultId(comboItems);

                this.getPageCache().put("org", defaultOrgId);
                // The default is applied only while the page cache has no value under the
                // isClickOrg key.
                if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                  commFilter.setDefaultValue(defaultOrgId);
                  commFilter.setDefValue(defaultOrgId);
                  if (sFilter != null) {
                    // The values of all conditions whose property is "org" (any case) are joined
                    // into one string, which replaces the default just set. For example, a single
                    // condition with value 100 gives "100".
                    String transOrg = Stream.of(qFilters).filter(v -> v.getProperty().equalsIgnoreCase("org")).map(QFilter::getValue).map(Object::toString)
                            .reduce("", String::concat);
                    commFilter.setDefaultValue(transOrg);
                  }
                }
              }

            }
      }
    }
  }


  /**
   * Returns the current request org's id if it appears among the items, otherwise the first item's
   * value. The caller guarantees the list is not empty. For example, with items "5" and "12" and
   * current org 12 the result is "12"; with current org 7 it is "5".
   */
  private String getDefaultId(List<ComboItem> items) {
    long currOrgId = RequestContext.get().getOrgId();
      for (ComboItem item : items) {
        // Null items and empty values are skipped. Any other value must be numeric, or
        // Long.parseLong throws.
        if (null == item || item.getValue().length() == 0)
          continue;
        long nextId = Long.parseLong(item.getValue());
        if (nextId == currOrgId) {
          return Long.toString(currOrgId);
        }
      }
    return items.get(0).getValue();
  }


  @Override
  public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    super.filterContainerSearchClick(args);
    // The page cache is passed along so the helper can work with the values cached during init.
    FaFormPermissionUtil.filterContainerSearchClick(args,getPageCache());
  }

  @Override
  public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent e) {
    super.filterContainerBeforeF7Select(e);
    String field = e.getFieldName();
    if ("org.id".equals(field) || "org.number".equals(field)
      || "org.name".equals(field)) {
      // The fixed form id "fa_mergebill" is used here, while init uses the filter container's
      // entity id.
      List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_mergebill");
      e.getQfilters().add(new QFilter("id", "in", orgIds));
    }
  }

  @Override
  public void setFilter(final SetFilterEvent e) {
    super.setFilter(e);

    Object sFilter =
      getView().getFormShowParameter().getCustomParams().get("filter");
    if (sFilter != null) {
      // The same serialized filter passed at open time is added to the query, so the listed rows
      // match the mergedate defaults set during init.
      e.getQFilters().add(QFilter.fromSerializedString(sFilter + ""));
    }
  }

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    // The click is passed with this plugin as the callback target, so the confirmation answer
    // returns to confirmCallBack.
    FaFormCurPeriodBizUtils.showGuideConfirm4List(evt, getView(), "fa_mergebill", this);
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    FaFormCurPeriodBizUtils.guideConfirmCallBack(messageBoxClosedEvent, getView());
  }
}
