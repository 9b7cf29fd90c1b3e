/*
 * Change type edit form: after data binding it fills a two-list transfer control with audited
 * change items from real and financial asset cards, preselecting the items already held in the
 * changetypeentry rows. On a save click it reads the transfer selection back and rebuilds those
 * rows from it, so the rows and the control agree only at these two moments. Save checks run in
 * order: reference check, effect-scope combination, non-empty selection, duplicate item
 * combination among other enabled change types, and, for scope A with C, lease-to-card mapping.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;

public class FaChangeTypeEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // 获取模型对象，所有操作通过操作模型对象来实现
        IDataModel model = view.getModel();
        // 获取容器控件对象
        TransferContainer transfer = (TransferContainer)this.getControl("transfercontainerap");
        // 可选择数据容器
        Map<String, Object> source = new HashMap(16);
        // 已选择数据容器
        Map<String, Object> target = new HashMap(16);
        // sourceData gets one map per available item with keys id, text, name and topic, while
        // targetData gets only id strings; the control pairs the two lists by that id string.
        List<Object> sourceData = new ArrayList<Object>();
        List<Object> targetData = new ArrayList<>();
        getSourceDate(sourceData);

        // 获取分组单据体
        DynamicObjectCollection changetypeEntrys =  model.getEntryEntity("changetypeentry");
        for(DynamicObject changetypeEntry: changetypeEntrys) {
            // The id is turned into a String so it equals the id that getSourceDate reads with
            // getString; a Long here would not match any source item.
            targetData.add(String.valueOf(changetypeEntry.getLong("changeitem.id")));
        }

        source.put("data",sourceData);
        target.put("selected",targetData);
        transfer.setTransferListData(source,target);

        // 变更类型预置数据不允许编辑
        if ((boolean)model.getValue("issystem")) {
            view.setEnable(false,"buttonsave");
        }
    }

    /**
     * Reads fa_change_item with three ANDed filters: status equal to BillStatus C, number not one
     * of the three listed, and topic either fa_card_real or fa_card_fin. Each row becomes one map
     * appended to sourceData, in query order.
     */
    private void getSourceDate(List<Object> sourceData) {
        QFilter status = new QFilter("status","=", BillStatus.C.toString());
        QFilter qRealaccountdate = new QFilter("number", QCP.not_in, new String[]{"realaccountdate","usestatus","depredamount"});
        QFilter qTopic = new QFilter("topic", QCP.in, new String[]{"fa_card_real","fa_card_fin"});
        DynamicObjectCollection changeItems = QueryServiceHelper.query("fa_change_item",
                "id,number,name,topic",
                new QFilter[]{status, qRealaccountdate,qTopic});

        for(DynamicObject changeItem: changeItems) {
            Map<String,Object> item = new HashMap<String,Object>(4);
            item.put("id",changeItem.getString("id"));
            String topic = changeItem.getString("topic");
            String topicName = getChangeTopicName(topic);
            String name = changeItem.getString("name");
            // The display text is the topic label, a hyphen and the item name, e.g. topic
            // fa_card_fin and name X give the financial card label followed by "-X". Items the
            // validator flags as depreciation items have this text placed into the localized
            // template FaChangeTypeEditPlugin_0.
            if (ChangeItemSelectValidator.isDepreChangeItem(changeItem)) {
                item.put("text",String.format(ResManager.loadKDString("%s（影响折旧）", "FaChangeTypeEditPlugin_0", "fi-fa-formplugin", new Object[0]), topicName + "-" + name));
            } else {
                item.put("text", topicName + "-" + name);
            }
            item.put("name",name);
            item.put("topic",topic);
            sourceData.add(item);
        }

    }

    /**
     * Compares case-insensitively against three topic keys and returns the matching localized
     * label; any other topic, null included, gives an empty string, so the text then starts with
     * "-".
     */
    private String getChangeTopicName(String topic) {
        if ("fa_card_real".equalsIgnoreCase(topic)) {
            return ResManager.loadKDString("实物卡片", "FaChangeTypeEditPlugin_1", "fi-fa-formplugin", new Object[0]);
        } else if ("fa_card_fin".equalsIgnoreCase(topic)) {
            return ResManager.loadKDString("财务卡片", "FaChangeTypeEditPlugin_2", "fi-fa-formplugin", new Object[0]);
        }else if ("fa_lease_contract".equalsIgnoreCase(topic)) {
            return ResManager.loadKDString("租赁合同", "FaChangeTypeEditPlugin_3", "fi-fa-formplugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the save button and the transfer container are registered, so beforeClick receives
        // clicks from either, but it acts only on buttonsave.
        this.addClickListeners(new String[]{"buttonsave"});
        this.addClickListeners(new String[]{"transfercontainerap"});
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        IFormView  view = this.getView();
        // 模型对象
        IDataModel model = view.getModel();

        Control c = (Control)(evt.getSource());
        // 保存按钮
        if (c.getKey().equals("buttonsave")) {
            // 获取容器控件对象
            TransferContainer transfer = (TransferContainer)this.getControl("transfercontainerap");
            // 获取选择值
            List<Object> selectDatas = transfer.getSelectedData();
            // 判断是否引用
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            // The reference check runs on the current record's id. A referenced record stops the
            // save with a business exception unless the id's string form is "0".
            boolean referenced = checker.isRefrenced((BasedataEntityType) EntityMetadataCache.getDataEntityType("fa_change_type"),model.getValue("id"));
            if (referenced) {
                if (!model.getValue("id").toString().equals("0")) {
                    throw new KDBizException(ResManager.loadKDString("数据被引用不能修改。", "FaChangeTypeEditPlugin_4", "fi-fa-formplugin", new Object[0]));
                }
            }
            // eft_scope is handled as a string and searched for the letters A, B and C. The pairs
            // A with B and C with B are rejected with the same message; A with C is allowed but
            // triggers the mapping check at the end.
            String effectScope = model.getValue("eft_scope").toString();
            if (effectScope.contains("A") && effectScope.contains("B") ) {
                throw new KDBizException(ResManager.loadKDString("费用化资产不可以和非费用化资产或租赁合同同时勾选。", "FaChangeTypeEditPlugin_5", "fi-fa-formplugin", new Object[0]));
            }
            if (effectScope.contains("C") && effectScope.contains("B")) {
                throw new KDBizException(ResManager.loadKDString("费用化资产不可以和非费用化资产或租赁合同同时勾选。", "FaChangeTypeEditPlugin_5", "fi-fa-formplugin", new Object[0]));
            }
            // Despite its name, this list holds the selected items' Long ids.
            List<Object> numbers = new ArrayList<Object>();

            // 收集已选项的id
            if (selectDatas != null) {
                for (Object selectData: selectDatas ) {
                    Map<String,Object> target = (Map<String,Object> )selectData;
                    // Each selected entry is a map whose id string is parsed to a Long; a
                    // non-numeric id throws NumberFormatException.
                    numbers.add(Long.valueOf(target.get("id").toString()));
                }
            }

            // 删除现有分录行
            if (selectDatas != null) {
                // Rows are cleared only when the control returned a list; on a null selection the
                // existing rows stay and the emptiness check below runs on them.
                model.deleteEntryData("changetypeentry");
            }

            List<Long> selChangeIds = new ArrayList<>();
            if (numbers.size() > 0) {
                // Ids are queried again, so only ids still present in fa_change_item produce rows.
                // One new row is created per found item, and selChangeIds collects the same ids
                // for the later checks.
                QFilter numbersQ = new QFilter("id", QCP.in, numbers);
                DynamicObjectCollection selChangeItems = QueryServiceHelper.query("fa_change_item", "id",  new QFilter[]{numbersQ});
                for(DynamicObject selChangeItem: selChangeItems) {
                    int rowindex = model.createNewEntryRow("changetypeentry");
                    long setChangeId = selChangeItem.getLong("id");
                    model.setValue("changeitem", setChangeId, rowindex);
                    selChangeIds.add(setChangeId);
                }
            }
            DynamicObjectCollection changetypeEntrys =  model.getEntryEntity("changetypeentry");
            if (changetypeEntrys == null || changetypeEntrys.size() < 1) {
                // The data-changed flag is reset before throwing, because the rows were just
                // cleared and nothing was added.
                model.setDataChanged(false);
                throw new KDBizException(ResManager.loadKDString("已选择项目不能为空。", "FaChangeTypeEditPlugin_6", "fi-fa-formplugin", new Object[0]));
            }
            int selChangeSize = selChangeIds.size();
            // Each result row is one matching entry of another enabled change type, grouped by
            // type id. A type is a duplicate when it matches all N selected items and has exactly
            // N entries in total. With selection {1,2}, a type with entries {1,2} matches 2 of 2
            // and is rejected, while one with {1,2,3} matches 2 but has 3 rows and passes.
            if (selChangeSize > 0) {
               QFilter seChangeQ = new QFilter("changetypeentry.changeitem", QCP.in, selChangeIds);
               QFilter enableQ = new QFilter("enable", "=", true);
               DynamicObjectCollection selChangeItems = QueryServiceHelper.query("fa_change_type", "id,changetypeentry.changeitem",
                        new QFilter[]{seChangeQ, enableQ, new QFilter("id", QCP.not_equals, model.getValue("id"))});
               Map<Object, List<DynamicObject>> collect = selChangeItems.stream().collect(Collectors.
                        groupingBy(t -> t.getLong("id")));
               collect.forEach((k, v) -> {
                    if (v.size() == selChangeSize && QueryServiceHelper.query("fa_change_type", "id,changetypeentry.changeitem",
                            new QFilter[]{new QFilter("id", "=", k)}).size() == selChangeSize) {
                        throw new KDBizException(ResManager.loadKDString("已存在相同可变更项目组合的变更类型。", "FaChangeTypeEditPlugin_7", "fi-fa-formplugin", new Object[0]));
                    }
                });
            }


            // Each entry's change item must appear as leasechgitem in fa_change_map; the first
            // item without a mapping stops the save and its name goes into the message.
            if (effectScope.contains("A") && effectScope.contains("C")) {
                DynamicObjectCollection changeitems = (DynamicObjectCollection) model.getValue("changetypeentry");

                QFilter mQ = new QFilter("leasechgitem", QCP.in, selChangeIds);
                DynamicObjectCollection chgMapCollection = QueryServiceHelper.query("fa_change_map", "id,leasechgitem,cardchgitem", new QFilter[]{mQ});
                Map<Long, List<DynamicObject>> changeMap = chgMapCollection.stream().collect(Collectors.groupingBy(t -> t.getLong("leasechgitem")));

                for (DynamicObject entry : changeitems) {
                    DynamicObject item = entry.getDynamicObject("changeitem");
                    if (!changeMap.containsKey(item.getLong("id"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("可变更项目%s未维护租赁变更和资产变更的映射关系，保存失败。", "FaChangeTypeEditPlugin_8", "fi-fa-formplugin", new Object[0]), item.getString("name")));
                    }
                 }           }

        }
    }

}
