/*
 * Sets the originaldata flag on every real card so that it is true exactly when the card's id
 * equals its masterid. A function mutex keeps two runs from overlapping, and only cards whose flag
 * differs from the computed value are saved.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * 实物卡片原始数据升级：每张卡片的首个版本（id = masterid）为原始数据，其余版本不是
 */
public class RealCardOriginalDataUpgradeServiceImpl {

    private static final String LOCK_KEY = "upgrade_realcard_originaldata";

    public void executeUpgradeService() {
        // If the mutex is already held, the run stops at once with a message instead of waiting.
        if (!FunctionMutexHelper.lock(LOCK_KEY)) {
            throw new KDBizException(ResManager.loadKDString("实物卡片原始数据升级正在执行，请稍后再试。", "RealCardOriginalDataUpgradeServiceImpl_0", "fi-fa-formplugin", new Object[0]));
        }
        try {
            Object[] ids = QueryServiceHelper.query("fa_card_real", "id", null).stream().map(v -> v.getLong("id")).toArray();
            DynamicObject[] cards = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_card_real"));
            List<DynamicObject> changedCards = new ArrayList<>(cards.length);
            for (DynamicObject card : cards) {
                boolean originalData = card.getLong("id") == card.getLong("masterid");
                if (card.getBoolean("originaldata") != originalData) {
                    card.set("originaldata", originalData);
                    changedCards.add(card);
                }
            }
            if (!changedCards.isEmpty()) {
                SaveServiceHelper.save(changedCards.toArray(new DynamicObject[0]));
            }
        } finally {
            FunctionMutexHelper.forceUnlock(LOCK_KEY);
        }
    }

    /**
     * Releases the mutex whoever holds it; calling this while a run is in progress lets a second
     * run start.
     */
    public void unlockUpgradeLock() {
        FunctionMutexHelper.forceUnlock(LOCK_KEY);
    }
}
