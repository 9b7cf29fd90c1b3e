/*
 * Form plugin base for work-load entry forms, used in single and batch editing. It narrows the
 * lookup lists for org, depreciation use, period and real card to choices that fit the values
 * already on the form. It also reacts to field changes. An org or depreuse change refills period
 * and date from the asset book. A new real card is checked by FutureBizChecker, and the work-load
 * unit is copied from the matching financial card. Subclasses supply the real-card lookup filter
 * through getRealCardFilter and can build it from getUsedRealCardId; propertyChanged tells single
 * from batch editing with instanceof checks.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 工作量编辑卡片
 **/
abstract class AbstractWorkLoadPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit orgCtrl = this.getControl("org");
        // The org lookup shows only leaf organisations, and orgBeforeF7Select narrows that list
        // further by book and permission.
        orgCtrl.setIsOnlyDisplayOrgLeaves(true);
        // Each lookup gets a method reference, so its filter is built when the lookup opens, from
        // the model values at that moment rather than at registration.
        orgCtrl.addBeforeF7SelectListener(this::orgBeforeF7Select);

        BasedataEdit dereUseCtrl = this.getControl("depreuse");
        dereUseCtrl.addBeforeF7SelectListener(this::depreUseBeforeF7Select);

        BasedataEdit periodCtrl = this.getControl("period");
        periodCtrl.addBeforeF7SelectListener(this::periodBeforeF7Select);

        BasedataEdit realCardCtrl = this.getControl("realcard");
        realCardCtrl.addBeforeF7SelectListener(this::realCardBeforeF7Select);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // These blocks are independent. A depreuse change runs both this period and date refresh
        // and the work-load unit block further down.
        if ("org".equals(propName) || "depreuse".equals(propName)) {
            this.setCurPeriodAndDate();
        }
        //判断卡片是是否存在后续业务或者是未来期间入账
        if("realcard".equals(propName)){
            //获取当前点击单元格 信息
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            //获取改变之前的值
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the card skips the check and leaves workloadunitid as it was; since
            // propName is realcard, returning skips nothing else that could apply.
            if(newValue == null){
                return;
            }
            DynamicObject realCard = (DynamicObject)newValue;
            Set<Object> realCardIdSet = new HashSet<>();
            // The checker gets a one-element set with the new card's id, the header org id, the
            // form date and the FIN_CHG business type; the org must already be set because it is
            // dereferenced without a check.
            realCardIdSet.add(realCard.getLong("id"));
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            long orgId = org.getLong("id");
            Date date = (Date) this.getModel().getValue("date");
            // A present result means the card failed the check. Its text is not shown; a fixed
            // message carrying the card number is used instead.
            Optional<String> checkResult = new FutureBizChecker(null, orgId, realCardIdSet, date, BusyTypeDetailEnum.FIN_CHG).check();
            //校验不通过时，将当前单元格还原为改变之前的值，并给出提示
            if (checkResult.isPresent()) {
                // Writing the old value back into the same row keeps the rejected card off the
                // form, and the return then skips the unit lookup.
                this.getModel().setValue("realcard",oldValue,rowIndex);
                String realCardNumber = realCard.getString("number");
                this.getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString("卡片编码：%s 存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "AbstractWorkLoadPlugin_0", "fi-fa-formplugin", new Object[0]),
                                realCardNumber
                        )
                );
                return;
            }
            //获取财务卡片上的工作量单位
            Object depreUseObj = this.getModel().getValue("depreuse");
            DynamicObject depreUseDynObj = (DynamicObject) depreUseObj;
            long depreUseId = depreUseDynObj.getLong("id");
            QFilter depreUseQFilter = new QFilter("depreuse", "=", depreUseId);
            QFilter realCardIdQFilter = new QFilter("realcardmasterid","=",realCard.getLong("id"));
            // Limiting endperiod to MAX_END_PERIOD makes queryOne read the card version with that
            // end period instead of any row sharing the master id and depreuse.
            QFilter endPeriodQFilter = new QFilter("endperiod","=",FaCardVersion2Utils.MAX_END_PERIOD);
            DynamicObject finCardWorkLoadUnitDyn = QueryServiceHelper.queryOne("fa_card_fin","workloadunit",
                    new QFilter[]{realCardIdQFilter,depreUseQFilter,endPeriodQFilter});
            if(Objects.nonNull(finCardWorkLoadUnitDyn)){
                // A stored unit id of 0 is written as null so the field is cleared instead of
                // pointing at id 0; for example 0 gives null and 12345 gives 12345. If no
                // financial card matches, the row's unit is left unchanged.
                Long workUnit = ( (finCardWorkLoadUnitDyn.getLong("workloadunit")) == 0) ? null : finCardWorkLoadUnitDyn.getLong("workloadunit");
                this.getModel().setValue("workloadunitid", workUnit, rowIndex);
            }
        }
        IDataModel model = this.getModel();
        //选择了折旧用途,获取工作量单位
        if (propName.equals("depreuse")) {
            // A cleared depreuse keeps the existing units and workloads; the period and date
            // refresh above has already run by this point.
            if (e.getChangeSet()[0].getNewValue() == null) {
                return;
            }
            // In single editing the card is read from the header. Unlike the realcard branch, no
            // endperiod filter is applied here, so any matching row for this card and depreuse can
            // be returned.
            if (this instanceof FaWorkLoadEditPlugin) {
                Object depreUseObj = this.getModel().getValue("depreuse");
                DynamicObject realcard = (DynamicObject)this.getModel().getValue("realcard");
                if (realcard != null) {
                    DynamicObject depreUseDynObj = (DynamicObject) depreUseObj;
                    long depreUseId = depreUseDynObj.getLong("id");
                    QFilter depreUseQFilter = new QFilter("depreuse", "=", depreUseId);
                    QFilter realCardIdQFilter = new QFilter("realcardmasterid","=",realcard.getLong("id"));
                    DynamicObject finCardWorkLoadUnitDyn = QueryServiceHelper.queryOne("fa_card_fin","workloadunit",
                            new QFilter[]{realCardIdQFilter,depreUseQFilter});
                    if(Objects.nonNull(finCardWorkLoadUnitDyn)){
                        Long workUnit = ( (finCardWorkLoadUnitDyn.getLong("workloadunit")) == 0) ? null : finCardWorkLoadUnitDyn.getLong("workloadunit");
                        // The workload is cleared together with the unit, so a quantity entered
                        // under the previous unit does not remain.
                        this.getModel().setValue("workloadunitid", workUnit);
                        this.getModel().setValue("workload", (Object) null);
                    }
                }
            }

            if (this instanceof FaWorkLoadBatchEditPlugin) {
                // In batch editing every entry row is handled in turn. Rows without a card are
                // skipped, and each row with a card costs one query.
                DynamicObjectCollection workLoadEntry = model.getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObjectCollection("workloadentry");
                for(int i = 0; i < workLoadEntry.size(); ++i) {
                    Object depreUseObj = this.getModel().getValue("depreuse");
                    DynamicObject realcard = workLoadEntry.get(i).getDynamicObject("realcard");
                    if (realcard != null) {
                        DynamicObject depreUseDynObj = (DynamicObject)depreUseObj;
                        long depreUseId = depreUseDynObj.getLong("id");
                        QFilter depreUseQFilter = new QFilter("depreuse", "=", depreUseId);
                        QFilter realCardIdQFilter = new QFilter("realcardmasterid", "=", realcard.getLong("id"));
                        DynamicObject finCardWorkLoadUnitDyn = QueryServiceHelper.queryOne("fa_card_fin", "workloadunit", new QFilter[]{realCardIdQFilter, depreUseQFilter});
                        if (Objects.nonNull(finCardWorkLoadUnitDyn)) {
                            Long workUnit = finCardWorkLoadUnitDyn.getLong("workloadunit") == 0L ? null : finCardWorkLoadUnitDyn.getLong("workloadunit");
                            this.getModel().setValue("workloadunitid", workUnit, i);
                            this.getModel().setValue("workload", (Object) null, i);
                        }
                    }
                }
                // The entry grid is refreshed once, after all the row writes.
                this.getView().updateView("workloadentry");
            }

        }
        //批量编辑时，根据所选期间的结束日期设置日期
        if (propName.equals("period") && this instanceof FaWorkLoadBatchEditPlugin) {
            DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
            // A cleared period leaves the date as it was.
            if (periodDy == null) {
                return;
            }
            Object periodId = periodDy.getPkValue();
            // Only enddate is loaded. stripTime drops the time part, so the date becomes the
            // period's last day at midnight.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "enddate");
            Date endDate = period.getDate("enddate");
            endDate = DateUtil.stripTime(endDate);
            this.getModel().setValue("date", endDate);
        }

    }

    /**
     * 获取实物卡片过滤条件
     */
    protected abstract QFilter getRealCardFilter();

    /**
     * 获取当前组织、折旧用途和期间下可用的实物卡片
     */
    protected Set<Long> getUsedRealCardId(){
        // The org must be set, because it is dereferenced without a null check. The result is
        // built in two queries, financial cards first and then real cards.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObject depreUse = (DynamicObject)this.getModel().getValue("depreuse");
        if (depreUse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“折旧用途”。", "AbstractWorkLoadPlugin_1", "fi-fa-formplugin", new Object[0]));
            // A missing depreuse shows a tip and returns an empty set, and a missing period
            // returns an empty set without a tip, so callers always get a non-null set.
            return new HashSet<>(4);
        }else {
            long depreUseId = depreUse.getLong("id");
            DynamicObject period = (DynamicObject)this.getModel().getValue("period");
            if (period == null) {
                return new HashSet<>(0);
            }else {
                long periodId = period.getLong("id");
                //类型为“5”的折旧方法
                Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");
                // Period ids are compared as numbers: a card qualifies when bizperiod is at most
                // the chosen id and endperiod is greater. For example, bizperiod 10 and endperiod
                // 99 qualify for period 12 but not for period 99.
                QFilter[] finCardFilters = {
                        new QFilter("org", "=", orgId),
                        new QFilter("depreuse", "=", depreUseId),
                        new QFilter("bizperiod", "<=", periodId),
                        new QFilter("endperiod", ">", periodId),
                        new QFilter("depremethod", "in", depreMethodIds)
                };
                DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "number", finCardFilters);
                // Financial and real cards are linked by card number, not by id, and duplicate
                // numbers collapse in the set. If no financial card matches, the second query
                // filters on an empty number set.
                Set<String> numberSet = finCards.stream().map(v -> v.getString("number")).collect(Collectors.toSet());

                // Real cards must be in the same org, not flagged isbak, and have bizstatus READY;
                // their ids are returned as a set.
                QFilter[] realCardFilters = {
                        new QFilter("org", "=", orgId),
                        new QFilter("number", "in", numberSet),
                        new QFilter("isbak", "=", "0"),
                        new QFilter("bizstatus", "=", "READY")
                };

                DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id", realCardFilters);
                Set<Long> realcardIds = realCards.stream().map(v -> {
                    return v.getLong("id");
                }).collect(Collectors.toSet());
                return realcardIds;
            }
        }
    }

    /**
     * 设置当前期间和日期
     */
    protected void setCurPeriodAndDate() {
        // Nothing happens unless both org and depreuse are set. If no asset book matches, a tip
        // names both and period and date stay unchanged.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject depreUse = (DynamicObject)this.getModel().getValue("depreuse");
        if (org != null && depreUse != null) {
            QFilter[] filters = new QFilter[]{new QFilter("org", "=", org.getLong("id")), new QFilter("depreuse", "=", depreUse.getLong("id"))};
            DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", filters);
            if (book == null) {
                String orgName = org.getString("name");
                String depreUseName = depreUse.getString("name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("根据核算组织【%1$s】、折旧用途【%2$s】未找到对应的资产账簿。", "AbstractWorkLoadPlugin_2", "fi-fa-formplugin", new Object[0]), orgName, depreUseName));
            } else {
                long curPeriod = book.getLong("curperiod");
                // The period is set to the book's current period id, and the date is set to that
                // period's end date with the time stripped.
                this.getModel().setValue("period", curPeriod);
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(curPeriod, "bd_period", "enddate");
                Date endDate = period.getDate("enddate");
                endDate = DateUtil.stripTime(endDate);
                this.getModel().setValue("date", endDate);
                return;
            }
        }

    }


    private void orgBeforeF7Select(BeforeF7SelectEvent evt) {
        // The org lookup is limited to orgs that have an enabled book and that the user may use
        // for fa_workload on this page; the filter is added to the list's existing filters.
        List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_workload");
        QFilter idFilter = new QFilter("id", "in", orgIds);
        List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(idFilter);
    }

    private void depreUseBeforeF7Select(BeforeF7SelectEvent evt) {
        // The org is dereferenced without a check, so an org must be chosen before this lookup
        // opens.
        List<Long> depreUseIds = new ArrayList();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        // With no asset book for the org, the lookup is cancelled and a tip is shown; otherwise
        // only the depreuse ids taken from those books can be picked.
        if (assetBooks.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置主账簿折旧用途。", "AbstractWorkLoadPlugin_3", "fi-fa-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            Iterator bookIterator = assetBooks.iterator();

            while(bookIterator.hasNext()) {
                DynamicObject book = (DynamicObject)bookIterator.next();
                depreUseIds.add(book.getLong("depreuse"));
            }

            QFilter idFilter = new QFilter("id", "in", depreUseIds);
            List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            filters.add(idFilter);
        }
    }

    private void periodBeforeF7Select(BeforeF7SelectEvent evt) {
        // The period lookup needs both org and depreuse. A missing depreuse, or no asset book for
        // the pair, shows a tip and cancels the lookup.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObject depreUse = (DynamicObject)this.getModel().getValue("depreuse");
        if (depreUse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“折旧用途”。", "AbstractWorkLoadPlugin_1", "fi-fa-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            long depreUseId = depreUse.getLong("id");
            QFilter[] bookFilters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)};
            // The query fetches the period type and the current period from the book in one call.
            String selectFields = Fa.join(",", new String[]{"periodtype", "curperiod"});
            DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", selectFields, bookFilters);
            if (assetBook == null) {
                String orgName = org.getString("name");
                String depreUseName = depreUse.getString("name");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("根据核算组织【%1$s】、折旧用途【%2$s】未找到对应的资产账簿。", "AbstractWorkLoadPlugin_2", "fi-fa-formplugin", new Object[0]), orgName, depreUseName));
                evt.setCancel(true);
            } else {
                long periodTypeId = assetBook.getLong("periodtype");
                long curPeriodId = assetBook.getLong("curperiod");
                QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
                // Periods of the book's type are listed from the current period id upward, leaving
                // out adjustment periods, so periods before the book's current one cannot be
                // picked.
                QFilter idFilter = new QFilter("id", ">=", curPeriodId);
                QFilter adjustPeriodFilter = new QFilter("isadjustperiod", "=", "0");
                List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                filters.add(periodTypeFilter);
                filters.add(idFilter);
                filters.add(adjustPeriodFilter);
            }
        }
    }

    private void realCardBeforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        QFilter realCardFilter = this.getRealCardFilter();
        // A null filter from the subclass leaves the real-card lookup with its existing filters
        // only.
        if (realCardFilter != null) {
            filters.add(realCardFilter);
        }

    }
}
