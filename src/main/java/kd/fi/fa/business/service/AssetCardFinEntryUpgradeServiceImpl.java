/*
 * Brings the financial entry of asset cards up to date. For each card, every current financial
 * card linked by the card's master id that is not yet in the entry is appended, and only cards
 * that changed are saved. executeUpgradeService holds a function mutex for the whole run so that
 * two upgrades cannot overlap, and releases it afterwards even on failure. unlockUpgradeLock
 * deletes the lock record without running the upgrade.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaCardVersion2Utils;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * 财务卡片分录升级：资产卡片的财务分录补齐该卡片各折旧用途的当前财务卡片
 */
public class AssetCardFinEntryUpgradeServiceImpl {

    /**
     * Mutex key shared by executeUpgradeService and unlockUpgradeLock.
     */
    private static final String LOCK_KEY = "upgrade_assetcard_finentry";

    /**
     * 卡片编码，逗号分隔；为空时升级全部资产卡片
     */
    private final String param;

    public AssetCardFinEntryUpgradeServiceImpl(String param) {
        this.param = param;
    }

    public void executeUpgradeService() {
        // A false result means another run holds the key, so the upgrade is refused with a
        // localized error.
        if (!FunctionMutexHelper.lock(LOCK_KEY)) {
            throw new KDBizException(ResManager.loadKDString("财务卡片分录升级正在执行，请稍后再试。", "AssetCardFinEntryUpgradeServiceImpl_0", "fi-fa-formplugin", new Object[0]));
        }
        try {
            upgrade();
        } finally {
            // Released in finally, so a failing upgrade does not leave the key held.
            FunctionMutexHelper.forceUnlock(LOCK_KEY);
        }
    }

    public void unlockUpgradeLock() {
        FunctionMutexHelper.forceUnlock(LOCK_KEY);
    }

    private void upgrade() {
        QFilter[] filters = null;
        if (StringUtils.isNotBlank(param)) {
            // Example: " A01 , A02" becomes {A01, A02}; empty parts such as those from ",," stay
            // as empty strings.
            Set<String> numbers = Arrays.stream(param.split(",")).map(String::trim).collect(Collectors.toSet());
            filters = new QFilter[]{new QFilter("number", "in", numbers)};
        }
        // With filters left null, every asset card id is read.
        Object[] ids = QueryServiceHelper.query("fa_asset_card", "id", filters).stream().map(v -> v.getLong("id")).toArray();
        // Full cards are loaded so the finentry collection can be edited and saved.
        DynamicObject[] cards = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("fa_asset_card"));
        List<DynamicObject> changedCards = new ArrayList<>(cards.length);
        for (DynamicObject card : cards) {
            DynamicObjectCollection finEntry = card.getDynamicObjectCollection("finentry");
            // Entry rows without a financial card are ignored.
            Set<Long> finCardIds = finEntry.stream().filter(v -> v.getDynamicObject("fincard") != null)
                    .map(v -> v.getDynamicObject("fincard").getLong("id")).collect(Collectors.toSet());
            // Matched by master id and the maximum end period, that is, the current version of
            // each financial card.
            QFilter[] finFilters = new QFilter[]{new QFilter("realcardmasterid", "=", card.getLong("masterid")),
                    new QFilter("endperiod", "=", FaCardVersion2Utils.MAX_END_PERIOD)};
            boolean changed = false;
            for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin", "id", finFilters)) {
                if (!finCardIds.contains(finCard.getLong("id"))) {
                    // Only the id is set on the new row.
                    finEntry.addNew().set("fincard", finCard.getLong("id"));
                    changed = true;
                }
            }
            if (changed) {
                changedCards.add(card);
            }
        }
        // Nothing is saved when no card gained a row.
        if (!changedCards.isEmpty()) {
            SaveServiceHelper.save(changedCards.toArray(new DynamicObject[0]));
        }
    }
}
