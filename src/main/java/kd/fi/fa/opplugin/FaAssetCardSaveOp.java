/*
 * Works only when the operation carries a Base64-serialized map of financial cards keyed by
 * depreciation use. It saves all of those cards, then adds a finentry row for each card that is
 * not yet linked. This happens on every asset card in the operation.
 */
package kd.fi.fa.opplugin;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产卡片保存、提交：保存页面传入的财务卡片（操作参数 assetCardFinInfo），并关联到卡片的财务分录
 */
public class FaAssetCardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String depreUseCardStr = this.getOption().getVariableValue("assetCardFinInfo");
        // Without the option nothing is saved, and the asset cards are left as they are.
        if (StringUtils.isEmpty(depreUseCardStr)) {
            return;
        }
        // 缓存Map<Long, DynamicObject>，key: depreuse.id，value: 财务卡片数据包
        Map<Long, DynamicObject> depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseCardStr);
        DynamicObject[] finCards = depreUseCardMap.values().toArray(new DynamicObject[0]);
        // The cards are saved once, before the loop, and the same set of cards is then linked to
        // every asset card in the operation.
        SaveServiceHelper.save(finCards);
        for (DynamicObject assetCard : e.getDataEntities()) {
            DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
            // The ids already in finentry are collected so that each card is linked once; e.g. an
            // entry holding 11, with cards 11 and 12, adds only 12.
            Set<Long> linkedFinIds = finEntry.stream().map(v -> v.getLong(Fa.id("fincard"))).collect(Collectors.toSet());
            for (DynamicObject finCard : finCards) {
                if (!linkedFinIds.contains(finCard.getLong("id"))) {
                    finEntry.addNew().set(Fa.id("fincard"), finCard.getLong("id"));
                }
            }
        }
    }
}
