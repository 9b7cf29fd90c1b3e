/*
 * Deletes the botp_bfrow link rows whose target entity is fa_initcard_fin and whose target id is
 * one of the given ids. The link ids are queried first, and then all of them are deleted together
 * by entity type.
 */
package kd.fi.fa.business.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 卡片与业务单据的关联关系（BOTP）工具
 */
public class FaCardBotpUtil {

    /**
     * 删除以期初财务卡片为目标单据的关联记录
     *
     * @param finCardIds 期初财务卡片id
     */
    public static void deleteBotp4InitFinCard(Object[] finCardIds) {
        // Null or empty input returns before any query runs.
        if (finCardIds == null || finCardIds.length == 0) {
            return;
        }
        QFilter[] filters = {new QFilter("tbillentity", "=", "fa_initcard_fin"), new QFilter("tbillid", "in", finCardIds)};
        Object[] linkIds = QueryServiceHelper.query("botp_bfrow", "id", filters).stream().map(v -> v.get("id")).toArray();
        // The delete runs only when at least one link row was found.
        if (linkIds.length > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("botp_bfrow"), linkIds);
        }
    }
}
