/*
 * Listens for hyperlink clicks on the sub split entry. A click on the after-split card number
 * converts the clicked row of the split bill into card data and caches it in the fa app cache
 * under a key tied to this page. It then opens the asset card form modally, passing that key, a
 * sequence-to-index map and the bill's status as parameters.
 */
package kd.fi.fa.split;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.business.card.FaCardDTO;
import kd.fi.fa.business.coderule.CodeRuleService;

/**
 * 拆分单：点击拆分后卡片编码，打开拆分后的资产卡片（可翻页查看、确认修改）
 */
public class FaSplitCardBillEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static final String SUB_ENTRY = "subassetsplitentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid subEntryGrid = this.getControl(SUB_ENTRY);
        // This registration is what routes hyperlink clicks on the sub entry grid to
        // hyperLinkClick below.
        subEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the after-split card number column acts; other hyperlinks are ignored.
        if (!"aft_cardnumber".equals(evt.getFieldName())) {
            return;
        }
        DynamicObject splitBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = splitBill.getDynamicObjectCollection("assetsplitentry");
        // A bill without split entries opens nothing, since the code below reads entry 0.
        if (entries.isEmpty()) {
            return;
        }
        int index = evt.getRowIndex();
        // Only the clicked row index is passed to the conversion; an empty result ends the click
        // without opening anything.
        Map<Integer, FaCardDTO> indexCardDTOMap = new FaSplitBillAndCardHelper()
                .splitBillConvert2RealFinCardMap(splitBill, Collections.singletonList(index));
        if (indexCardDTOMap.isEmpty()) {
            return;
        }
        // 序号（从1开始）与子分录索引的对应
        int maxSeq = entries.get(0).getDynamicObjectCollection(SUB_ENTRY).size();
        Map<Integer, Integer> seqIndexMap = new LinkedHashMap<>(maxSeq);
        for (int i = 0; i < maxSeq; i++) {
            seqIndexMap.put(i + 1, i);
        }
        // The key includes the page id, so split bills open on different pages keep separate
        // cached cards.
        String cacheKey = "split_card_" + this.getView().getPageId();
        AppCache.get("fa").put(cacheKey, SerializationUtils.serializeToBase64(indexCardDTOMap));

        String billStatus = splitBill.getString("billstatus");
        DynamicObject realCard = indexCardDTOMap.get(index).getRealCard();
        DynamicObject befFinCard = entries.get(0).getDynamicObject("bef_fincard");
        BillShowParameter param = new BillShowParameter();
        param.setFormId("fa_asset_card");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A bill in status A opens the card as new and editable; any other status opens it for
        // viewing.
        param.setStatus(BillStatus.A.name().equals(billStatus) ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        param.setCustomParam("cache_real_fin_card", cacheKey);
        param.setCustomParam("seq_index_relation", SerializationUtils.serializeToBase64(seqIndexMap));
        param.setCustomParam("max_seq", maxSeq);
        // Manual coding is switched on when no code rule exists for the real card under the bill's
        // org id.
        param.setCustomParam("ismanualcode", !CodeRuleService.getInstance(realCard, String.valueOf(splitBill.getLong("org_id"))).isExistRule());
        param.setCustomParam("biztype", splitBill.getString("biztype"));
        param.setCustomParam("fa_assetsplitbill_billstatus", billStatus);
        param.setCustomParam("split_page_id", this.getView().getPageId());
        // When the first entry has no before-split financial card, the default depreciation use is
        // 0.
        param.setCustomParam("default_depreuse_id", befFinCard == null ? 0L : befFinCard.getLong("depreuse_id"));
        this.getView().showForm(param);
    }
}
