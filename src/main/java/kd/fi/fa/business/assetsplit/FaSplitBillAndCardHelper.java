/*
 * Converts between a split bill and the cards it produces, in both directions.
 * splitBillConvert2RealFinCardMap reads one sub-entry index across every top-level entry and
 * builds a FaCardDTO from it: one physical card, plus one financial card for each entry.
 * cardConvert2SplitBill writes such a DTO back to the same index of each entry. When a card is
 * already linked on a sub-entry, it is reloaded from the database. Otherwise a new card is built
 * by copying the source card or the pre-split financial card and then overlaying the sub-entry's
 * after-split values. realCard2AssetCard separately turns a physical card into an fa_asset_card
 * object.
 */
package kd.fi.fa.business.assetsplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.card.FaCardDTO;

/**
 * 拆分单与拆分后卡片的相互转换
 * <pre>
 * 拆分单每个折旧用途一行分录（bef_fincard），子分录每行一张拆分后卡片；
 * 同一张拆分后卡片在各折旧用途分录的子分录中位置（索引）相同。
 * </pre>
 */
public class FaSplitBillAndCardHelper {

    private static final String ENTRY = "assetsplitentry";
    private static final String SUB_ENTRY = "subassetsplitentry";

    /**
     * 按子分录索引把拆分单转换为实物卡片+财务卡片
     */
    public Map<Integer, FaCardDTO> splitBillConvert2RealFinCardMap(DynamicObject splitBill, List<Integer> indexList) {
        // The map is keyed by sub-entry index, in the order given. An index that is out of range
        // in every entry gets no key. A duplicate index is rebuilt and replaces the earlier value.
        Map<Integer, FaCardDTO> cardMap = new LinkedHashMap<>(indexList.size());
        DynamicObjectCollection entries = splitBill.getDynamicObjectCollection(ENTRY);
        // Without entries there is no source card to copy from, so the empty map is returned.
        if (entries.isEmpty()) {
            return cardMap;
        }
        // The first entry's realcard is used as the pre-split source card for every index.
        DynamicObject sourceCard = entries.get(0).getDynamicObject("realcard");
        for (Integer index : indexList) {
            DynamicObject realCard = null;
            boolean isSourceCard = false;
            List<DynamicObject> finCards = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection(SUB_ENTRY);
                // The range is checked per entry because sub-entry counts can differ. A null,
                // negative or too-large index skips that entry instead of throwing.
                if (index == null || index < 0 || index >= subEntries.size()) {
                    continue;
                }
                DynamicObject subEntry = subEntries.get(index);
                // The physical card is built only once, from the first entry that has this index.
                // The financial cards of all later entries then share it.
                if (realCard == null) {
                    isSourceCard = isSourceCard(sourceCard, subEntry);
                    realCard = toRealCard(sourceCard, subEntry, isSourceCard);
                }
                finCards.add(toFinCard(entry, subEntry, realCard));
            }
            // realCard stays null only when no entry had the index, for example index 5 when every
            // entry has three sub-entries; nothing is added then.
            if (realCard != null) {
                cardMap.put(index, new FaCardDTO(isSourceCard, realCard, finCards));
            }
        }
        return cardMap;
    }

    /**
     * 实物卡片转为资产卡片（实物+财务合并的卡片）
     */
    public DynamicObject realCard2AssetCard(DynamicObject realCard) {
        DynamicObject assetCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_asset_card"));
        // copyFields skips id, so id is set on the next line and the asset card keeps the physical
        // card's key.
        copyFields(realCard, assetCard);
        assetCard.set("id", realCard.get("id"));
        // facility_entry rows are copied row by row because copyFields skips collections. Both
        // types must declare the entry, or no rows are copied.
        if (realCard.containsProperty("facility_entry") && assetCard.containsProperty("facility_entry")) {
            DynamicObjectCollection targetRows = assetCard.getDynamicObjectCollection("facility_entry");
            for (DynamicObject row : realCard.getDynamicObjectCollection("facility_entry")) {
                copyFields(row, targetRows.addNew());
            }
        }
        return assetCard;
    }

    /**
     * 把卡片的修改写回拆分单子分录
     */
    public void cardConvert2SplitBill(FaCardDTO cardDTO, DynamicObject splitBill, int index) {
        DynamicObject realCard = cardDTO.getRealCard();
        for (DynamicObject entry : splitBill.getDynamicObjectCollection(ENTRY)) {
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection(SUB_ENTRY);
            // index is the same position read by splitBillConvert2RealFinCardMap. An entry with
            // fewer sub-entries is skipped.
            if (index < 0 || index >= subEntries.size()) {
                continue;
            }
            DynamicObject subEntry = subEntries.get(index);
            // Number and amount come from the physical card. They are written to this index in
            // every entry, whether or not a financial card matches.
            subEntry.set("aft_cardnumber", realCard.getString("number"));
            subEntry.set("aft_assetamount", realCard.getBigDecimal("assetamount"));
            DynamicObject befFinCard = entry.getDynamicObject("bef_fincard");
            // Without a pre-split financial card the entry's depreciation use is unknown, so only
            // the two physical-card fields above are written for it.
            if (befFinCard == null) {
                continue;
            }
            long depreUseId = befFinCard.getLong("depreuse_id");
            for (DynamicObject finCard : cardDTO.getFinCardList()) {
                // Financial cards are matched to the entry by depreciation use id. If several
                // cards share that id, the last one in the list wins. If none match, the
                // after-split value fields keep their old values.
                if (finCard.getLong("depreuse_id") != depreUseId) {
                    continue;
                }
                subEntry.set("aft_originalval", finCard.getBigDecimal("originalval"));
                subEntry.set("aft_accumdepre", finCard.getBigDecimal("accumdepre"));
                subEntry.set("aft_decval", finCard.getBigDecimal("decval"));
                subEntry.set("aft_preresidualval", finCard.getBigDecimal("preresidualval"));
            }
        }
    }

    /**
     * Decides whether the sub-entry is the pre-split card. It compares primary keys when an
     * after-split card is linked, and card numbers otherwise.
     */
    private boolean isSourceCard(DynamicObject sourceCard, DynamicObject subEntry) {
        if (sourceCard == null) {
            return false;
        }
        DynamicObject aftRealCard = subEntry.getDynamicObject("aft_realcard");
        if (aftRealCard != null) {
            return aftRealCard.getPkValue().equals(sourceCard.getPkValue());
        }
        return sourceCard.getString("number").equals(subEntry.getString("aft_cardnumber"));
    }

    /**
     * Returns the linked card reloaded in full when there is one, and the sub-entry values are not
     * applied to it. Otherwise it builds a new fa_card_real.
     */
    private DynamicObject toRealCard(DynamicObject sourceCard, DynamicObject subEntry, boolean isSourceCard) {
        DynamicObject aftRealCard = subEntry.getDynamicObject("aft_realcard");
        if (aftRealCard != null) {
            return BusinessDataServiceHelper.loadSingle(aftRealCard.getPkValue(), "fa_card_real");
        }
        DynamicObject realCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
        // With no source card, the new card gets only the number and amount set below.
        if (sourceCard != null) {
            // The source is reloaded so the copy takes the stored card rather than the reference
            // held on the entry.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceCard.getPkValue(), "fa_card_real");
            copyFields(source, realCard);
            if (isSourceCard) {
                // Keeping the source id makes the result the same record as the pre-split card.
                // Facility rows are copied only in this case.
                realCard.set("id", source.get("id"));
                for (DynamicObject row : source.getDynamicObjectCollection("facility_entry")) {
                    copyFields(row, realCard.getDynamicObjectCollection("facility_entry").addNew());
                }
            } else {
                // 拆分后的新卡片：尚未生成，暂存状态，无卡片主数据
                realCard.set("masterid", 0L);
                realCard.set("billstatus", "A");
            }
        }
        // These apply to every newly built card and override the copied number and amount with the
        // after-split values.
        realCard.set("number", subEntry.getString("aft_cardnumber"));
        realCard.set("assetamount", subEntry.getBigDecimal("aft_assetamount"));
        return realCard;
    }

    /**
     * Builds one financial card for this entry's depreciation use. If an after-split card is
     * linked, it is reloaded unchanged. Otherwise a new card is seeded from the entry's pre-split
     * financial card and overwritten with the sub-entry's values.
     */
    private DynamicObject toFinCard(DynamicObject entry, DynamicObject subEntry, DynamicObject realCard) {
        DynamicObject aftFinCard = subEntry.getDynamicObject("aft_fincard");
        if (aftFinCard != null) {
            return BusinessDataServiceHelper.loadSingle(aftFinCard.getPkValue(), "fa_card_fin");
        }
        DynamicObject finCard = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_fin"));
        DynamicObject befFinCard = entry.getDynamicObject("bef_fincard");
        if (befFinCard != null) {
            copyFields(BusinessDataServiceHelper.loadSingle(befFinCard.getPkValue(), "fa_card_fin"), finCard);
        }
        // nvl turns missing amounts into zero, so the subtractions below never meet null.
        BigDecimal originalVal = nvl(subEntry.getBigDecimal("aft_originalval"));
        BigDecimal accumDepre = nvl(subEntry.getBigDecimal("aft_accumdepre"));
        BigDecimal decVal = nvl(subEntry.getBigDecimal("aft_decval"));
        finCard.set("number", realCard.getString("number"));
        // A new physical card still has id 0, so the link is left null. The source card or a
        // reloaded card passes its key.
        finCard.set("realcard", realCard.getLong("id") == 0L ? null : realCard.getPkValue());
        finCard.set("originalval", originalVal);
        finCard.set("accumdepre", accumDepre);
        finCard.set("decval", decVal);
        finCard.set("preresidualval", nvl(subEntry.getBigDecimal("aft_preresidualval")));
        // Net worth is original value minus accumulated depreciation; net amount also subtracts
        // the impairment. For example, 1000, 300 and 50 give 700 and 650.
        finCard.set("networth", originalVal.subtract(accumDepre));
        finCard.set("netamount", originalVal.subtract(accumDepre).subtract(decVal));
        // New financial cards get status A, the same value set on new non-source physical cards.
        finCard.set("billstatus", "A");
        return finCard;
    }

    /**
     * Walks the target type's properties and copies values that have the same name. id and
     * collection properties are skipped, so keys and entry rows are left to the caller. Fields the
     * source lacks keep their defaults.
     */
    private static void copyFields(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : to.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof ICollectionProperty || !from.containsProperty(name)) {
                continue;
            }
            to.set(name, from.get(name));
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
