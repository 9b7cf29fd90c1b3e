/*
 * Runs inside the save transaction. For each saved record it loads the linked real card and
 * rebuilds that card's facility entry from the record's rows that have a facility number. It then
 * saves the card.
 */
package kd.fi.fa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 附属设备保存：把记录的设备分录写到实物卡片的附属设备分录
 */
public class AdditionDeviceRecordSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject record : e.getDataEntities()) {
            DynamicObject realCard = BusinessDataServiceHelper.loadSingle(record.getDynamicObject("realcard").getPkValue(), "fa_card_real");
            DynamicObjectCollection facilityEntry = realCard.getDynamicObjectCollection("facility_entry");
            // The entry is cleared first, so the record's rows replace the card's devices rather
            // than being appended. A record with no valid rows leaves the card with none.
            facilityEntry.clear();
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                // Rows with an empty facility number are skipped and never reach the card.
                if (StringUtils.isEmpty(row.getString("facilitynumber"))) {
                    continue;
                }
                DynamicObject facility = facilityEntry.addNew();
                facility.set("facilitynumber", row.get("facilitynumber"));
                facility.set("facilityname", row.get("facilityname"));
                facility.set("facilitybarcode", row.get("facilitybarcode"));
                facility.set("facilityunit", row.get("facilityunit"));
            }
            // Each card is saved separately, with one save call per record.
            SaveServiceHelper.save(new DynamicObject[] {realCard});
        }
    }
}
