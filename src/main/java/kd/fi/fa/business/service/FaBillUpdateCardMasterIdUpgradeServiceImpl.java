/*
 * Upgrade step for one bill type that loads every bill of its entity and compares the master id
 * stored on each row with the masterid of the real card that the row references, overwriting
 * mismatches. The enum supplies the entity, entry, card field and master id field names, so one
 * class serves every bill type. Only bills with at least one changed row are saved, together in
 * one batch.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

/**
 * 按单据上实物卡片的 masterid 修正单据记录的 masterid
 */
public class FaBillUpdateCardMasterIdUpgradeServiceImpl implements FaBillUpdateCardMasterIdUpgradeService {

    private final FaUpgradeMasterIdBillTypeEnum billType;

    public FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum billType) {
        this.billType = billType;
    }

    @Override
    public void executeUpgradeService() {
        String entityName = billType.getEntityName();
        // There is no filter, so every bill of the entity is queried and then loaded in full at
        // once.
        Object[] ids = QueryServiceHelper.query(entityName, "id", null).stream().map(v -> v.getLong("id")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
        List<DynamicObject> changedBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // When the enum gives no entry name, the fields are on the bill header, so the bill
            // itself is the single row.
            List<DynamicObject> rows = billType.getEntryName() == null ? Collections.singletonList(bill)
                    : bill.getDynamicObjectCollection(billType.getEntryName());
            boolean changed = false;
            for (DynamicObject row : rows) {
                DynamicObject realCard = row.getDynamicObject(billType.getRealCardField());
                // Rows without a referenced card are left unchanged.
                if (realCard == null) {
                    continue;
                }
                long masterId = realCard.getLong("masterid");
                // A row storing 0 whose card has masterid 5001 is set to 5001, which marks its
                // bill for saving.
                if (row.getLong(billType.getMasterIdField()) != masterId) {
                    row.set(billType.getMasterIdField(), masterId);
                    changed = true;
                }
            }
            if (changed) {
                changedBills.add(bill);
            }
        }
        if (!changedBills.isEmpty()) {
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
    }
}
