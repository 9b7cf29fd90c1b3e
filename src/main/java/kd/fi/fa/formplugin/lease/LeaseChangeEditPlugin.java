/*
 * Drives the lease change bill form: it shows the contract before and after the change in two
 * embedded panels, limits what the contract and change-item pickers offer, and keeps the selected
 * change items consistent. On import, beforeImportData finds the live contract, builds a backup
 * copy with the imported values, saves it, fills the bill's change items and backup reference, and
 * strips every import key that is not a bill field. afterImportData then runs submit validation
 * against the backup and the original contract, deletes the backup and cancels the row when
 * validation fails. The data model and the page cache are the shared state: the page cache keeps
 * the page ids of the two embedded panels, and save and submit get the after-panel id as an
 * operation variable.
 */
package kd.fi.fa.formplugin.lease;

import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * Bill plugin for the lease change bill; events share state only through the data model and the
 * page cache entries written by showContractLayout.
 */
public class LeaseChangeEditPlugin extends AbstractBillPlugIn {
    private static final String FA_CONTRACT_CHANGE_LAYOUT = "fa_contract_change_layout";
    private static final String AFT_CONTRACT_PANEL_AP = "aftcontractpanelap";
    private static final String BEF_CONTRACT_PANEL_AP = "befcontractpanelap";
    /**
     * Page cache keys for the embedded panels' page ids; showContractLayout writes them on each
     * reload, and beforeDoOperation reads the after-panel key.
     */
    private static final String CACHE_BEF_CONTRACT_PAGE_ID = "cache_bef_contract_page_id";
    private static final String CACHE_AFT_CONTRACT_PAGE_ID = "cache_aft_contract_page_id";
    /**
     * Operations whose success reloads both contract panels, so the panels show the bill's new
     * status and data.
     */
    private static final List<String> LOAD_CONTRACT_INFO_OP = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit");
    /**
     * Operations whose success refreshes only the pushstatus field.
     */
    private static final List<String> REFRESH_FIELD = Arrays.asList("generateassetchange", "deleteassetchange");
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";
    private static final String FORMAT = "yyyy-MM-dd";
    /**
     * Texts that an imported boolean cell may hold to mean true: localized resource strings plus
     * "true", "yes" and "ok". Cells are lowercased before the lookup, so "YES" counts, and any
     * other text, including an empty one, becomes false.
     */
    private static final Set<String> TRUE = new HashSet<>(Arrays.asList(ResManager.loadKDString("是", "LeaseChangeEditPlugin_0", "fi-fa-formplugin"), ResManager.loadKDString("真", "LeaseChangeEditPlugin_1", "fi-fa-formplugin"), ResManager.loadKDString("勾选", "LeaseChangeEditPlugin_2", "fi-fa-formplugin"), ResManager.loadKDString("对", "LeaseChangeEditPlugin_3", "fi-fa-formplugin"), "true", "yes", "ok"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit leaseContractCtrl = (BasedataEdit)this.getControl("leasecontract");
        leaseContractCtrl.addBeforeF7SelectListener(this::setFilterBefContractF7);
        BasedataEdit changeItemsCtrl = (BasedataEdit)this.getControl("changeitems");
        changeItemsCtrl.addBeforeF7SelectListener(this::setFilterBefChangeItemsF7);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.loadContractInfo();
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        this.saveLeaseData(sourceData);
        this.setChangeItems(sourceData);
        // Set on the model directly, because deleteLeaseContractMapping removes this key from
        // sourceData before the import maps fields.
        DynamicObject changebakcontract = (DynamicObject)sourceData.get("changebakcontract");
        this.getModel().setValue("changebakcontract", changebakcontract);
        this.getView().updateView();
        this.deleteLeaseContractMapping(sourceData);
    }

    /**
     * Maps each entry name on the fa_lease_contract metadata to the row properties of that entry
     * on the given contract, and skips non-entry properties. saveLeaseData uses it to tell whether
     * an import key names a whole entry, and to find row fields by name.
     */
    private Map<String, DataEntityPropertyCollection> getLeaseEntryMap(DynamicObject leaseContract) {
        Map<String, DataEntityPropertyCollection> leaseEntryMap = new HashMap(2);
        MainEntityType leaseEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");

        for (IDataEntityProperty isEntryProp : leaseEntityType.getProperties()) {
            String isEntryPropName = isEntryProp.getName();
            if (isEntryProp instanceof EntryProp) {
                String entryName = isEntryProp.getName();
                DynamicObjectType entryObjectType = leaseContract.getDynamicObjectCollection(isEntryPropName).getDynamicObjectType();
                leaseEntryMap.put(entryName, entryObjectType.getProperties());
            }
        }

        return leaseEntryMap;
    }

    /**
     * sourceData holds "leasecontract" and "org" as maps with a "number". The query matches org
     * number, contract number and isbak "0", so it finds only the live contract and never a
     * backup. It throws when there is no match or when bizstatus is not A.
     */
    private void saveLeaseData(Map<String, Object> sourceData) {
        List<DynamicObject> saveLeaseData = new ArrayList(16);
        String billno = (String)((Map)sourceData.get("leasecontract")).get("number");
        String org = (String)((Map)sourceData.get("org")).get("number");
        QFilter qorg = new QFilter("org.number", "=", org);
        QFilter qnumber = new QFilter("number", "=", billno);
        QFilter qisbak = new QFilter("isbak", "=", "0");
        DynamicObject lease = BusinessDataServiceHelper.loadSingleFromCache("fa_lease_contract", new QFilter[]{qorg, qnumber, qisbak});
        if (null == lease) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到与录入编码对应的租赁合同：%s。", "LeaseChangeEditPlugin_4", "fi-fa-formplugin"), billno));
        } else {
            String bizStatus = lease.getString("bizstatus");
            if (!LeaseContractBizStatus.A.name().equals(bizStatus)) {
                throw new KDBizException(ResManager.loadKDString("合同业务状态不是“正常”，请先完成相关业务后再变更。", "LeaseChangeEditPlugin_5", "fi-fa-formplugin"));
            } else {
                ((Map)sourceData.get("leasecontract")).put("importprop", "id");
                ((Map)sourceData.get("leasecontract")).put("id", lease.getLong("id"));
                List<String> changeItems = new ArrayList(16);
                // All imported values go into this backup copy. The live contract loaded above is
                // not changed in this method.
                DynamicObject saveLease = LeaseChangeUtil.buildChangeBakContract(lease);

                for (Map.Entry<String, Object> data : sourceData.entrySet()) {
                    String feildName = data.getKey();
                    Object feildValue = data.getValue();
                    // Header fields arrive as "changeitems_<field>". The text after the marker is
                    // used both as a change item number and as the contract field name. For
                    // example, "changeitems_leaseenddate" adds "leaseenddate" to changeItems and
                    // sets that field on the backup.
                    if (feildName.contains("changeitems_")) {
                        String changeitem = feildName.split("changeitems_")[1];
                        changeItems.add(changeitem);
                        this.setValues(feildValue, changeitem, saveLease);
                    }

                    Map<String, DataEntityPropertyCollection> leaseEntryMap = this.getLeaseEntryMap(saveLease);
                    Map<Integer, String> specialEntryPropMap = new HashMap(1);
                    // A key equal to an entry name, with a non-empty array, replaces that whole
                    // entry and also counts as a change item. An empty array leaves the copied
                    // rows as they were. The value is cast to JSONArray here.
                    if (leaseEntryMap.containsKey(feildName) && ((JSONArray)feildValue).size() > 0) {
                        changeItems.add(feildName);
                        DynamicObjectCollection leaseEntry = saveLease.getDynamicObjectCollection(feildName);
                        DynamicObjectType entryObjectType = leaseEntry.getDynamicObjectType();
                        if (feildName.equals("payruleentryentity")) {
                            // remember the existing pay points by row so they survive the entry rebuild
                            for (DynamicObject leaseEntryProp : leaseEntry) {
                                String paypoint = leaseEntryProp.getString("paypoint");
                                int seq = leaseEntryProp.getInt("seq");
                                if (StringUtils.isNotBlank(paypoint)) {
                                    specialEntryPropMap.put(seq, paypoint);
                                } else {
                                    specialEntryPropMap.put(seq, "A");
                                }
                            }
                        }

                        // Rows are rebuilt in array order. Keys in a row object that name no row
                        // property are ignored, and seq is set by position below, overriding any
                        // imported seq.
                        leaseEntry.clear();
                        DataEntityPropertyCollection entryDt = leaseEntryMap.get(feildName);
                        JSONArray jsonData = (JSONArray)feildValue;
                        int index = 1;

                        for (Object obj : jsonData) {
                            Map<String, Object> feildMap = (Map)obj;
                            DynamicObject entryDy = new DynamicObject(entryObjectType);

                            for (Map.Entry<String, Object> propMap : feildMap.entrySet()) {
                                Object value = propMap.getValue();
                                IDataEntityProperty entryProp = entryDt.get(propMap.getKey());
                                if (null != entryProp) {
                                    this.paseValue(entryProp, value, propMap.getKey(), entryDy);
                                }
                            }

                            entryDy.set("seq", index);
                            if (feildName.equals("payruleentryentity")) {
                                // Pay points match by position: imported row 2 takes the pay point
                                // recorded for old row seq 2. With three old rows and five
                                // imported rows, rows 4 and 5 get "A".
                                if (specialEntryPropMap.containsKey(index)) {
                                    entryDy.set("paypoint", specialEntryPropMap.get(index));
                                } else {
                                    entryDy.set("paypoint", "A");
                                }
                            }

                            ++index;
                            leaseEntry.add(entryDy);
                        }
                    }
                }

                // Runs after every field and entry has been applied, so the derived values come
                // from the imported data.
                fillAutoCalFields(saveLease, changeItems);
                // Handed on to setChangeItems and beforeImportData through sourceData;
                // deleteLeaseContractMapping removes both keys afterwards.
                sourceData.put("changeitems", changeItems);
                sourceData.put("changebakcontract", saveLease);
                saveLeaseData.add(saveLease);
                // Saves a batch of one. An empty result array is treated as a failed save and
                // aborts the row.
                Object[] save = SaveServiceHelper.save(saveLeaseData.toArray(new DynamicObject[0]));
                if (save.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("保存引入租赁合同失败。", "LeaseChangeEditPlugin_6", "fi-fa-formplugin"));
                }
            }
        }
    }

    /**
     * Recomputes derived fields only when their source item changed: a new end date resets lease
     * months, depreciation months and the exempt flag, and a new discount rate resets the daily
     * rate. Otherwise the derived fields keep the values copied from the live contract.
     */
    private static void fillAutoCalFields(DynamicObject bakContract, List<String> changeItems) {
        DynamicObjectWrapper wrapper = new DynamicObjectWrapper(bakContract);
        if (changeItems.contains("leaseenddate")) {
            LeaseContractCal.setLeaseMonths(wrapper);
            LeaseContractCal.setDepreMonths(wrapper);
            LeaseContractCal.setIsExempt(wrapper);
        }

        if (changeItems.contains("discountrate")) {
            LeaseContractCal.setDailyDiscountRate(wrapper);
        }
    }

    /**
     * Applies a header value only to the contract property with exactly that name, skipping entry
     * properties. A null value, or a name with no such property, leaves the backup unchanged.
     */
    private void setValues(Object feildValue, String feildName, DynamicObject leaseContract) {
        if (feildValue != null) {
            MainEntityType leaseEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");

            for (IDataEntityProperty isEntryProp : leaseEntityType.getProperties()) {
                String isEntryPropName = isEntryProp.getName();
                if (feildName.equals(isEntryPropName) && !(isEntryProp instanceof EntryProp)) {
                    this.paseValue(isEntryProp, feildValue, feildName, leaseContract);
                }
            }
        }

    }

    /**
     * Converts an imported cell to the property's stored form and sets it. Combo cells hold
     * display names: a single combo takes the first item whose name equals the whole cell, while a
     * multi combo splits the cell on commas and keeps every matching item in the combo's own
     * order. For example, items X→1 and Y→2 with cell "Y,X" store "1,2".
     */
    private void paseValue(IDataEntityProperty prop, Object feildValue, String feildName, DynamicObject leaseContract) {
        if (prop instanceof ComboProp) {
            List<ValueMapItem> items = ((ComboProp)prop).getComboItems();
            if (items != null && !items.isEmpty()) {
                List<String> cellValueSplit = Arrays.asList(((String)feildValue).split(","));
                List<String> values = new ArrayList();
                boolean isMulCombo = prop instanceof MulComboProp;

                for (ValueMapItem item : items) {
                    if (isMulCombo) {
                        if (!cellValueSplit.contains(item.getName().toString())) {
                            continue;
                        }
                    } else if (!item.getName().toString().equals(feildValue)) {
                        continue;
                    }

                    values.add(item.getValue());
                    if (!isMulCombo) {
                        break;
                    }
                }

                // Non-blank text that matches no item aborts the row. Blank text stores an empty
                // string. A combo with no items is not set at all.
                if (StringUtils.isNotBlank(feildValue) && values.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("匹配不到下拉选项：%s。", "LeaseChangeEditPlugin_7", "fi-fa-formplugin"), feildValue));
                }

                feildValue = String.join(",", values);
                leaseContract.set(feildName, feildValue);
                return;
            }
        } else if (prop instanceof BasedataProp) {
            // Accepts either a map carrying "number" or a plain value whose text is the number,
            // and loads the basedata of the property's entity by number alone.
            String baseEntityId = ((BasedataProp)prop).getBaseEntityId();
            String baseDataNmuber;
            if (feildValue instanceof Map) {
                baseDataNmuber = (String)((Map)feildValue).get("number");
            } else {
                baseDataNmuber = feildValue.toString();
            }

            QFilter qbaseNumber = new QFilter("number", "=", baseDataNmuber);
            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseEntityId, qbaseNumber.toArray());
            leaseContract.set(feildName, baseData);
        } else if (prop instanceof DateProp) {
            Date date;
            try {
                // Expects yyyy-MM-dd; text that cannot be parsed aborts the row with a message
                // quoting it.
                date = (new SimpleDateFormat("yyyy-MM-dd")).parse(feildValue.toString());
            } catch (ParseException e1) {
                throw new KDBizException(String.format(ResManager.loadKDString("日期转换失败：%s。", "LeaseChangeEditPlugin_8", "fi-fa-formplugin"), feildValue));
            }

            leaseContract.set(feildName, date);
        } else if (prop instanceof BooleanProp) {
            leaseContract.set(feildName, TRUE.contains(((String)feildValue).toLowerCase()));
        } else {
            // Any other property type is stored as given, without conversion.
            leaseContract.set(feildName, feildValue);
        }
    }

    /**
     * Adds one changeitems row per number, in list order, using the fa_change_item records whose
     * topic is fa_lease_contract. A number that appears twice adds two rows. Any number without a
     * configured item aborts the row, and this includes entry names that saveLeaseData added to
     * the list. Each row gets both the object and its id.
     */
    private void setChangeItems(Map<String, Object> sourceData) {
        List<String> changeitemsList = (List)sourceData.get("changeitems");
        QFilter qchangeNumber = new QFilter("number", "in", changeitemsList);
        QFilter qchangeType = new QFilter("topic", "=", "fa_lease_contract");
        Map<Object, DynamicObject> changeitemCol = BusinessDataServiceHelper.loadFromCache("fa_change_item", new QFilter[]{qchangeNumber, qchangeType});
        Map<String, DynamicObject> changeMap = new HashMap(1);

        for (Map.Entry<Object, DynamicObject> dy : changeitemCol.entrySet()) {
            DynamicObject value = dy.getValue();
            String number = value.getString("number");
            changeMap.put(number, value);
        }

        DynamicObjectCollection changeitems = (DynamicObjectCollection)this.getModel().getValue("changeitems");
        DynamicObjectType objType = changeitems.getDynamicObjectType();

        for (String changeitemNumber : changeitemsList) {
            if (changeMap.containsKey(changeitemNumber)) {
                DynamicObject changeitemType = new DynamicObject(objType);
                DynamicObject changeitem = changeMap.get(changeitemNumber);
                changeitemType.set("fbasedataid", changeitem);
                changeitemType.set("fbasedataid_id", changeitem.getLong("id"));
                changeitems.add(changeitemType);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("根据模板字段：%s未找到对应可变更项目，请配置对应可变更项目。", "LeaseChangeEditPlugin_9", "fi-fa-formplugin"), changeitemNumber));
            }
        }

    }

    /**
     * Removes "changeitems" and "changebakcontract" by hand: they are bill properties that would
     * pass the filter below, and beforeImportData has already put their values on the model. The
     * filter then drops every key that is not a top-level bill property, such as "changeitems_*"
     * keys and contract entry arrays.
     */
    private void deleteLeaseContractMapping(Map<String, Object> sourceData) {
        sourceData.remove("changeitems");
        sourceData.remove("changebakcontract");
        List<String> prpNmaeList = new ArrayList(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_change_bill");

        for (IDataEntityProperty prop : mainEntityType.getProperties()) {
            String propName = prop.getName();
            prpNmaeList.add(propName);
        }

        sourceData.keySet().removeIf((key) -> {
            return !prpNmaeList.contains(key);
        });
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObject changebakcontract = (DynamicObject)model.getValue("changebakcontract");
        Long id = changebakcontract.getLong("id");
        DynamicObject orileaseContract = (DynamicObject)model.getValue("leasecontract");
        Long oriContractId = orileaseContract.getLong("id");
        List<Long> contractIds = new ArrayList(2);
        contractIds.add(id);
        contractIds.add(oriContractId);
        DynamicObject[] changeBakContractArr = BusinessDataServiceHelper.load(contractIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        Map<Long, DynamicObject> id2LeaseContractMap = Arrays.stream(changeBakContractArr).collect(Collectors.toMap((v) -> {
            return v.getLong("id");
        }, (v) -> {
            return v;
        }));
        DynamicObject chgleaseObj = id2LeaseContractMap.get(id);
        DynamicObject orileaseObj = id2LeaseContractMap.get(oriContractId);
        List<String> errorInfo = null;
        List<DynamicObject> deleteData = new ArrayList(16);

        try {
            errorInfo = LeaseChangeBillValidator.validate4Submit(this.getView().getModel().getDataEntity(Boolean.TRUE.booleanValue()), chgleaseObj, orileaseObj);
        } catch (Exception e1) {
            deleteData.add(changebakcontract);
            DeleteServiceHelper.delete(changebakcontract.getDynamicObjectType(), deleteData.toArray(new DynamicObject[0]));
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("租赁变更单导入失败：%s", "LeaseChangeEditPlugin_10", "fi-fa-formplugin"), String.join("", ThrowableHelper.toString(e1))));
            e.setCancel(Boolean.TRUE);
        }

        if (errorInfo != null && errorInfo.size() > 0) {
            deleteData.add(changebakcontract);
            DeleteServiceHelper.delete(changebakcontract.getDynamicObjectType(), deleteData.toArray(new DynamicObject[0]));
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("租赁变更单导入失败：%s", "LeaseChangeEditPlugin_10", "fi-fa-formplugin"), String.join("", errorInfo)));
            e.setCancel(Boolean.TRUE);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if ("leasecontract".equals(propName)) {
            this.loadContractInfo();
        } else if ("changeitems".equals(propName)) {
            this.addItemIfSelectedLeaseEndDate(oldValue);
            this.vadateSelectedChangeItems();
            this.loadContractInfo();
        }

    }

    /**
     * Runs only for a bill that is already saved, meaning it has a non-zero pk; new bills may drop
     * items freely. It compares the saved items with the current ones. For example, saved {A,B}
     * and current {A,C} adds B back, giving {A,C,B}, and shows a tip.
     */
    private void vadateSelectedChangeItems() {
        DynamicObject changeBill = this.getModel().getDataEntity();
        if (changeBill != null) {
            Object id = changeBill.getPkValue();
            if (id != null && (Long)id != 0L) {
                DynamicObject changeBillInDb = BusinessDataServiceHelper.loadSingle(id, "fa_lease_change_bill", "changeitems");
                Set<Object> itemsSetInDb = new HashSet(8);
                DynamicObjectCollection itemsInDb = changeBillInDb.getDynamicObjectCollection("changeitems");

                for (DynamicObject row : itemsInDb) {
                    DynamicObject item = row.getDynamicObject("fbasedataid");
                    itemsSetInDb.add(item.getPkValue());
                }

                DynamicObjectCollection items = changeBill.getDynamicObjectCollection("changeitems");
                Set<Object> itemsSet = new HashSet(8);

                for (DynamicObject row : items) {
                    DynamicObject item = row.getDynamicObject("fbasedataid");
                    itemsSet.add(item.getPkValue());
                }

                // items saved before must not be removed; add any removed ones back
                itemsSetInDb.removeAll(itemsSet);
                if (itemsSetInDb.size() > 0) {
                    Map<Object, DynamicObject> changItemsDyMap = BusinessDataServiceHelper.loadFromCache(itemsSetInDb.toArray(new Object[1]), "fa_change_item");
                    DynamicObjectCollection changeItems = (DynamicObjectCollection)this.getModel().getValue("changeitems");

                    for (DynamicObject changeItemDy : changItemsDyMap.values()) {
                        DynamicObject newItem = changeItems.addNew();
                        newItem.set("fbasedataid", changeItemDy);
                        newItem.set("fbasedataid_id", changeItemDy.getPkValue());
                    }

                    this.getView().updateView("changeitems");
                    this.getView().showTipNotification(ResManager.loadKDString("已保存的变更单的变更项不能删除，已自动加上删除项。", "LeaseChangeEditPlugin_11", "fi-fa-formplugin"));
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            String aftPageId = this.getPageCache().get("cache_aft_contract_page_id");
            operate.getOption().setVariableValue("aftPageId", aftPageId);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        if (LOAD_CONTRACT_INFO_OP.contains(key) && args.getOperationResult().isSuccess()) {
            this.loadContractInfo();
        }

        if (REFRESH_FIELD.contains(key) && args.getOperationResult().isSuccess()) {
            this.getView().updateView("pushstatus");
        }

    }

    /**
     * The contract picker lists only contracts whose asset unit is the bill's org, with status C,
     * bizstatus A and isbak false, so backups never appear.
     */
    private void setFilterBefContractF7(BeforeF7SelectEvent evt) {
        long orgId = (Long)this.getModel().getValue(Fa.id("org"));
        List<QFilter> filters = evt.getCustomQFilters();
        filters.add(new QFilter("assetunit", "=", orgId));
        filters.add(new QFilter("status", "=", BillStatus.C.name()));
        filters.add(new QFilter("bizstatus", "=", LeaseContractBizStatus.A.name()));
        filters.add(new QFilter("isbak", "=", false));
    }

    /**
     * The change item picker lists only items whose topic is the lease contract.
     */
    private void setFilterBefChangeItemsF7(BeforeF7SelectEvent evt) {
        List<QFilter> filters = evt.getCustomQFilters();
        filters.add(new QFilter("topic", "=", "fa_lease_contract"));
    }

    /**
     * Adds the payruleentryentity item only when leaseenddate has just been selected, meaning it
     * is in the new list but not the old one, and the pay rule item is not already selected.
     * Because it fires only on that change, a user can still remove the pay rule item later while
     * the end date stays selected. If no such change item is configured, nothing is added.
     */
    private void addItemIfSelectedLeaseEndDate(Object oldValue) {
        DynamicObjectCollection oldChangeItems = (DynamicObjectCollection)oldValue;
        Set<String> oldItemNumbers = new HashSet(oldChangeItems.size());

        for (DynamicObject dyn : oldChangeItems) {
            DynamicObject item = dyn.getDynamicObject("fbasedataid");
            if (item != null) {
                String number = item.getString("number");
                oldItemNumbers.add(number);
            }
        }

        if (!oldItemNumbers.contains("leaseenddate")) {
            DynamicObjectCollection changeItems = (DynamicObjectCollection)this.getModel().getValue("changeitems");
            Set<String> itemNumbers = new HashSet(changeItems.size());

            for (DynamicObject dyn : changeItems) {
                DynamicObject item = dyn.getDynamicObject("fbasedataid");
                if (item != null) {
                    String number = item.getString("number");
                    itemNumbers.add(number);
                }
            }

            if (itemNumbers.contains("leaseenddate") && !itemNumbers.contains("payruleentryentity")) {
                QFilter[] filters = new QFilter[]{new QFilter("topic", "=", "fa_lease_contract"), new QFilter("number", "=", "payruleentryentity")};
                DynamicObject payRuleChangeItem = BusinessDataServiceHelper.loadSingleFromCache("fa_change_item", filters);
                if (payRuleChangeItem != null) {
                    DynamicObject newItem = changeItems.addNew();
                    newItem.set("fbasedataid", payRuleChangeItem);
                    newItem.set("fbasedataid_id", payRuleChangeItem.getPkValue());
                    this.getView().updateView("changeitems");
                }

            }
        }
    }

    /**
     * Reloads the before panel first, then the after panel. Each call replaces the panel's content
     * and records its new page id.
     */
    private void loadContractInfo() {
        this.loadBefContract();
        this.loadAftContract();
    }

    /**
     * Uses the befcontract id when set, otherwise the selected lease contract's id; the result is
     * 0 when neither is set.
     */
    private void loadBefContract() {
        long befContractId = 0L;
        DynamicObject befContract = (DynamicObject)this.getModel().getValue("befcontract");
        if (befContract != null) {
            befContractId = befContract.getLong("id");
        }

        if (befContractId == 0L) {
            befContractId = (Long)this.getModel().getValue(Fa.id("leasecontract"));
        }

        this.showContractLayout(befContractId, "befcontractpanelap", "bef");
    }

    /**
     * Fallback order: aftcontract, then the import backup changebakcontract, then the selected
     * lease contract. Before any backup exists, the after panel shows the live contract.
     */
    private void loadAftContract() {
        long aftContractId = 0L;
        DynamicObject aftContract = (DynamicObject)this.getModel().getValue("aftcontract");
        if (aftContract != null) {
            aftContractId = aftContract.getLong("id");
        }

        if (aftContractId == 0L) {
            aftContractId = (Long)this.getModel().getValue(Fa.id("changebakcontract"));
        }

        if (aftContractId == 0L) {
            aftContractId = (Long)this.getModel().getValue(Fa.id("leasecontract"));
        }

        this.showContractLayout(aftContractId, "aftcontractpanelap", "aft");
    }

    /**
     * Opens the layout form inside the target panel. A non-zero id opens that contract. A zero id
     * opens the form with no contract and passes the asset unit and related org ids as text
     * instead. The after panel gets the selected change item numbers as JSON, while the before
     * panel is always view-only. The new page id is cached under its panel's key.
     */
    private void showContractLayout(long contractId, String targetKey, String type) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("fa_contract_change_layout");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetKey);
        param.setHasRight(true);
        if (contractId != 0L) {
            param.setPkId(contractId);
        } else {
            Tuple<Long, Long> orgToShow = this.getOrgToShowContractLayout();
            param.setCustomParam("assetUnitToShow", orgToShow.item1.toString());
            param.setCustomParam("orgToShow", orgToShow.item2.toString());
        }

        if ("aft".equals(type)) {
            String changeFieldsJson = SerializationUtils.toJsonString(this.getChangeFields());
            param.setCustomParam("changeFields", changeFieldsJson);
        } else {
            param.setBillStatus(BillOperationStatus.VIEW);
        }

        param.setCustomParam("type", type);
        param.setCustomParam("changeBillStatus", this.getModel().getValue("billstatus"));
        this.getView().showForm(param);
        if ("bef".equals(type)) {
            this.getPageCache().put("cache_bef_contract_page_id", param.getPageId());
        } else {
            this.getPageCache().put("cache_aft_contract_page_id", param.getPageId());
        }

    }

    /**
     * Returns the asset unit id paired with the first org id from the relation query, or 0 when
     * the query returns none. Throws when the bill has no org.
     */
    private Tuple<Long, Long> getOrgToShowContractLayout() {
        DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("org");
        if (assetUnit == null) {
            throw new KDBizException(ResManager.loadKDString("未找到资产组织，请重新打开页面。", "LeaseChangeEditPlugin_12", "fi-fa-formplugin"));
        } else {
            long assetUnitId = assetUnit.getLong("id");
            OrgRelationParam param = new OrgRelationParam();
            param.setToViewType("09");
            param.setFromViewType("10");
            param.setOrgId(assetUnitId);
            param.setDirectViewType("fromorg");
            param.setIncludeSelf(true);
            List<Long> fromOrgList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            return fromOrgList.isEmpty() ? new Tuple(assetUnitId, 0L) : new Tuple(assetUnitId, fromOrgList.get(0));
        }
    }

    /**
     * Returns the numbers of the selected change items in row order; the after panel receives this
     * list as "changeFields".
     */
    private List<String> getChangeFields() {
        DynamicObjectCollection changeItems = (DynamicObjectCollection)this.getModel().getValue("changeitems");
        return (List)changeItems.stream().map((v) -> {
            return v.getDynamicObject("fbasedataid").getString("number");
        }).collect(Collectors.toList());
    }
}
