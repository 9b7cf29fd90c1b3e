/*
 * Runs the physical asset card form when it is opened as a child of the asset split bill. It loads
 * the card from data the split bill left in the app cache and writes the user's edits back to one
 * row of that bill. On first creation, afterCreateNewData loads the first cached card and puts
 * four values in the page cache: the entry index, its sequence, the financial cards keyed by
 * depreciation use, and the source-card flag. turnPage later rebuilds the card from the parent
 * bill for another sequence and overwrites the same keys. afterBindData then sets which fields and
 * buttons are enabled and restores or clears the coding fields. confirmAssetCard writes the card
 * back and sets a "1" flag that lets beforeClosed skip the data-change check.
 */
package kd.fi.fa.formplugin.assetcard;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.business.card.FaCardDTO;
import kd.fi.fa.business.utils.AttachmentUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 拆分单实物卡片编辑插件
 *
 */
public class FaSplitAssetCardEditPlugin extends AbstractBillPlugIn implements TabSelectListener, ClickListener {

    private static final Log logger = LogFactory.getLog(FaSplitAssetCardEditPlugin.class);

    /**
     * 缓存拆分单分录索引
     */
    private static final String SPLIT_ENTRY_INDEX = "split_entry_index";
    /**
     * 缓存拆分单序号
     */
    private static final String SPLIT_ENTRY_SEQ = "split_entry_seq";


    /**
     * 确认按钮标识
     */
    private static final String ITEM_KEY_CONFIRM = "confirm";
    /**
     * 联查按钮标识
     */
    private static final String ITEM_KEY_LINKQUERY = "linkquery";

    /**
     * 第一页标识
     */
    private static final String PAGE_FIRST = "first";
    /**
     * 上一页标识
     */
    private static final String PAGE_PREVIOUS = "previous";
    /**
     * 下一页标识
     */
    private static final String PAGE_NEXT = "next";
    /**
     * 最后一页标识
     */
    private static final String PAGE_LAST = "last";

    /**
     * 缓存卡片数据是否已确认修改
     */
    private static final String PAGE_CACHE_PROPERTY_CHANG_CONFIRMED = "property_change_confirmed";
    /**
     * 缓存单据编号
     */
    private static final String PAGE_CACHE_BILLNO = "cache_billno";
    /**
     * 缓存资产编码
     */
    private static final String PAGE_CACHE_NUMBER = "cache_number";
    /**
     * 缓存条码
     */
    private static final String PAGE_CACHE_BARCODE = "cache_barcode";

    /**
     * 附件面板
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * 卡片是否原卡标识
     */
    public static final String PAGE_CACHE_SOURCE_CARD_FLAG = "cache_source_card_flag";
    /**
     * 缓存原卡不可编辑字段
     */
    public static final String PAGE_CACHE_SOURCE_CARD_UNENABLE_FIELDS = "cache_source_card_unenable_fields";


    /**
     * Adds this plugin as listener on the asset info tab, so tabSelected runs on tab switches, and
     * on the four paging vectors, whose clicks reach click and then turnPage; each control key is
     * cast directly and is expected to exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab assetInfoTab = (Tab) getView().getControl("assetinfotab");
        assetInfoTab.addTabSelectListener(this);

        Vector vector4First = (Vector) getView().getControl(PAGE_FIRST);
        Vector vector4Pre = (Vector) getView().getControl(PAGE_PREVIOUS);
        Vector vector4Next = (Vector) getView().getControl(PAGE_NEXT);
        Vector vector4Last = (Vector) getView().getControl(PAGE_LAST);

        vector4First.addClickListener(this);
        vector4Pre.addClickListener(this);
        vector4Next.addClickListener(this);
        vector4Last.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs on first open and again each time turnPage calls createNewData; the cached entry
        // index tells the two apart, because it is absent until initCardBySplitBill or turnPage
        // writes it.
        String index = this.getPageCache().get(SPLIT_ENTRY_INDEX);
        // Only the first creation under a split bill loads from the app cache; once the index is
        // set, the new data is the assetCard that turnPage passed to createNewData.
        if (parentFormIsSplitBill() && index == null) {
            // 第一次初始化时，通过拆分单缓存的卡片数据初始化第一张卡片
            // 后续翻页时会重新初始化卡片
            initCardBySplitBill();
            // 从拆分单打开卡片，设置翻页控件不可见
            getView().setVisible(false, "pagepanel");
        }

        // 翻页重建卡片时，移除附件面板中的临时附件
        if (index != null) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(ATTACHMENT_PANEL);
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            List<Map<String, Object>> tempAttachments = AttachmentUtils.getTempDataFromSources(attachmentData);
            if (CollectionUtils.isNotEmpty(tempAttachments)) {
                for (Map<String, Object> temp : tempAttachments) {
                    attachmentPanel.remove(temp);
                }
            }

        }
        // Stores billno, number and barcode as they stand after creation so setCodeRuleFieldsVal,
        // which runs later in afterBindData, can put them back after deciding whether to clear
        // them; each page turn overwrites them with the new card's values.
        cacheCodeRuleFields();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Outside a split bill parent the form keeps the base plugin's binding behaviour.
        if (parentFormIsSplitBill()) {
            setEditableAndVisible4Bill(this.getView().getFormShowParameter());
            setCodeRuleFieldsVal();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the confirm item has an action; any other item key falls through unhandled.
        switch (itemKey) {
            case ITEM_KEY_CONFIRM:
                confirmAssetCard();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Vector clicks are ignored unless the parent is a split bill, since turnPage needs the
        // seq_index_relation and max_seq custom parameters and the parent view.
        if (source instanceof Vector) {
            if (parentFormIsSplitBill()) {
                turnPage((Vector) source);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change resets the flag to "0", so a close after further edits runs the
        // platform's unsaved-change check again until the next confirm.
        getPageCache().put(PAGE_CACHE_PROPERTY_CHANG_CONFIRMED, "0");
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Switching to the financial tab refreshes the financial card child view named by the
        // "finCardPageId" page cache entry: with no asset category it is put in view status and a
        // tip is shown, otherwise it goes to add-new status.
        if ("fintab".equals(tabKey)) {
            if (parentFormIsSplitBill()) {
                DynamicObject assetCat = (DynamicObject) getModel().getValue("assetcat");
                getView().getFormShowParameter().getStatus();
                String finCardPageId = getPageCache().get("finCardPageId");
                IFormView finCardView = getView().getView(finCardPageId);
                if (assetCat == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先录入资产类别。", "FaSplitAssetCardEditPlugin_0", "fi-fa-formplugin", new Object[]{}));
                    finCardView.getFormShowParameter().setStatus(OperationStatus.VIEW);
                } else {
                    finCardView.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
                }
                // updateView refreshes the child view on the server and sendFormAction pushes that
                // refresh to the client through this view.
                finCardView.updateView();
                getView().sendFormAction(finCardView);

            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (parentFormIsSplitBill()) {
            // Only a "1" flag, set by confirmAssetCard and not yet reset by propertyChanged, turns
            // the change check off; a missing flag leaves the default check on.
            String changeConfirmed = getPageCache().get(PAGE_CACHE_PROPERTY_CHANG_CONFIRMED);
            if ("1".equals(changeConfirmed)) {
                e.setCheckDataChange(false);
            }
        }
    }


    /**
     * 确认修改 - 将数据同步到拆分单单据体
     */
    private void confirmAssetCard() {
        // The financial card comes from the same child view tabSelected uses, and its depreciation
        // use picks the slot it replaces in the cached map.
        DynamicObject currentObj = getModel().getDataEntity(true);
        String finCardPageId = getPageCache().get("finCardPageId");
        IFormView finCardView = getView().getView(finCardPageId);
        DynamicObject finCard = finCardView.getModel().getDataEntity(true);
        // 财务卡片按折旧用途缓存，更新当前折旧用途的财务卡片
        String depreUseCardStr = getPageCache().get("depreUseCard");
        // The map was written as base64 by initCardBySplitBill or turnPage. If the cache holds
        // uses 10 and 20 and this card's use is 20, entry 20 is replaced and 10 keeps its cached
        // card. A use id of 0 leaves both map and cache unchanged.
        Map<Long, DynamicObject> depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(depreUseCardStr);
        long depreUseId = finCard.getLong(Fa.id("depreuse"));
        if (depreUseId != 0L) {
            depreUseCardMap.put(depreUseId, finCard);
            depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
            getPageCache().put("depreUseCard", depreUseCardStr);
        }

        // 已确认修改，关闭时不再检查数据变更
        getPageCache().put(PAGE_CACHE_PROPERTY_CHANG_CONFIRMED, "1");

        // Every cached financial card goes to the bill, one per depreciation use, not only the
        // edited one.
        List<DynamicObject> finCards = depreUseCardMap.values().stream().collect(Collectors.toList());
        // The parent page id leads back to the split bill view; a null view stops the update with
        // a message asking to reopen the card.
        IFormView splitView = getView().getView(getView().getFormShowParameter().getParentPageId());
        if (splitView == null) {
            throw new KDBizException(ResManager.loadKDString("请重新打开目标卡片再保存。", "FaSplitAssetCardEditPlugin_8", "fi-fa-formplugin", new Object[]{}));
        }
        DynamicObject splitBill = splitView.getModel().getDataEntity(true);
        // The status check reads the stored bill record rather than the form, so a bill whose
        // saved status is no longer A is rejected even if the open form has not refreshed.
        if (!checkSplitStatus(splitBill)) {
            throw new KDBizException(ResManager.loadKDString("只有暂存状态的拆分单才允许更新目标卡片。", "FaSplitAssetCardEditPlugin_7", "fi-fa-formplugin", new Object[]{}));
        }
        FaSplitBillAndCardHelper helper = new FaSplitBillAndCardHelper();
        // Writes the card and its financial cards into the split bill entry at the cached index;
        // Integer.parseInt throws if that index was never cached.
        helper.cardConvert2SplitBill(new FaCardDTO(null, currentObj, finCards), splitBill, Integer.parseInt(getPageCache().get("split_entry_index")));

        // The parent is a separate view, so it is refreshed on the server and then sent to the
        // client through this view.
        splitView.updateView();
        getView().sendFormAction(splitView);

        // 附件保存并上传
        String uploadingAtt = this.getView().getPageCache().get("UploadingAtt" + this.getView().getPageId());
        if (!StringUtils.isNull(uploadingAtt)) {
            throw new KDBizException(ResManager.loadKDString("附件上传中，请稍后重试。", "FaSplitAssetCardEditPlugin_6", "fi-fa-formplugin", new Object[]{}));
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // Temporary attachments are saved under the fa_card_real entity with this card's id, which
        // initCardBySplitBill copied from the cached card; the panel is rebound only when the
        // result is non-empty.
        List<Map<String, Object>> newFinalAttachments = AttachmentUtils.saveTempAndUpload(attachmentData, ATTACHMENT_PANEL, "fa_card_real", getModel().getDataEntity().getLong("id"));
        if (CollectionUtils.isNotEmpty(newFinalAttachments)) {
            attachmentPanel.bindData(newFinalAttachments);
        }

        getView().showSuccessNotification(ResManager.loadKDString("已更新卡片数据。", "FaSplitAssetCardEditPlugin_1", "fi-fa-formplugin", new Object[]{}));
    }

    /**
     * 检查当前拆分单状态
     *
     * @param splitBill 拆分单对象
     * @return true 为暂存状态或者没保存； false 为非暂存状态
     */
    private boolean checkSplitStatus(DynamicObject splitBill) {
        // An id of 0 or null means the bill has never been saved, so it passes. Otherwise only a
        // stored status of A passes; a stored status of C returns false.
        Long splitBillId = splitBill.getLong("id");
        if (splitBillId == null || splitBillId == 0L) {
            return true;
        }

        DynamicObject splitBillRecord = QueryServiceHelper.queryOne("fa_assetsplitbill", "billstatus", new QFilter[]{new QFilter("id", "=", splitBillId)});
        String billStatus = splitBillRecord.getString("billstatus");
        if (BillStatus.A.name().equals(billStatus)) {
            return true;
        }
        return false;
    }

    /**
     * 从拆分单初始化卡片
     * 会将第一条缓存数据及财务数据解析到卡片上
     */
    private void initCardBySplitBill() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // The opener passes the app cache key in cache_real_fin_card; under it in the "fa" app
        // cache is a base64 map from split bill entry index to card DTO.
        IAppCache appCache = AppCache.get("fa");
        // 拆分单分录转换的卡片数据缓存在应用缓存中
        String cacheKey = (String) customParams.get("cache_real_fin_card");
        String indexCardDTOMapStr = appCache.get(cacheKey, String.class);
        // With nothing cached the card stays as created and no page cache keys are written, so
        // afterCreateNewData would treat the next creation as a first one again.
        if (StringUtils.isEmpty(indexCardDTOMapStr)) {
            logger.error("通过indexCardDTOMapStr[{}]未解析到实物卡片+财务卡片数据！", indexCardDTOMapStr);
            return;
        }

        Map<Integer, FaCardDTO> indexCardDTOMap = (Map<Integer, FaCardDTO>) SerializationUtils.deSerializeFromBase64(indexCardDTOMapStr);
        // Only the first key from the map's key set is loaded; other entries are reached later
        // through turnPage, which rebuilds them from the parent bill rather than from this cache.
        List<Integer> indexList = indexCardDTOMap.keySet().stream().collect(Collectors.toList());
        Integer currentIndex = indexList.get(0);
        FaCardDTO realFinCard = indexCardDTOMap.get(currentIndex);
        DynamicObject realCard = realFinCard.getRealCard();
        boolean isSourceCard = realFinCard.isSourceCard();
        List<DynamicObject> finCards = realFinCard.getFinCardList();

        // 将实物卡片字段值赋值到新卡片中
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_asset_card");
        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
        for (IDataEntityProperty pro : propertyMap.values()) {
            String proName = pro.getName();
            IDataEntityType parent = pro.getParent();
            // 排除子分录的属性值
            if (parent instanceof MainEntityType) {
                if (realCard.containsProperty(proName)) {
                    // 排除3个编码规则字段
                    if (proName.equals("barcoderule") || proName.equals("billnocoderule") || proName.equals("numberrule")) {
                        continue;
                    }
                    getModel().setValue(proName, realCard.get(proName));
                }
            }
        }
        // The facility entry is set as a whole because the loop leaves out entry properties. The
        // id is set so the card carries the cached card's id.
        getModel().setValue("facility_entry", realCard.get("facility_entry"));
        getModel().setValue("id", Long.valueOf(realCard.getLong("id")));

        // Keys the financial cards by depreciation use id; two cards with the same use id would
        // leave only the later one in the map.
        Map<Long, DynamicObject> depreUseCardMap = new HashMap<>(finCards.size());
        finCards.stream().forEach(t -> {
            Long depreuseId = t.getLong(Fa.dot("depreuse", "id"));
            depreUseCardMap.put(depreuseId, t);
        });
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);

        // Index, sequence, financial card map and source flag form the shared page cache state
        // read later by turnPage, confirmAssetCard and setEditableAndVisible4Bill.
        Integer currentSeq = getSeqByIndex(currentIndex);
        getPageCache().put(SPLIT_ENTRY_INDEX, String.valueOf(currentIndex));
        getPageCache().put(SPLIT_ENTRY_SEQ, String.valueOf(currentSeq));
        getPageCache().put("depreUseCard", depreUseCardStr);
        getPageCache().put(PAGE_CACHE_SOURCE_CARD_FLAG, String.valueOf(isSourceCard));
        // With the first entry at sequence 1 and max_seq 3, the label shows 1/3.
        setBillCount(currentSeq, (Integer) customParams.get("max_seq"));
    }


    /**
     * 设置编辑及可见性
     *
     * @param showParameter 卡片的显示参数
     */
    private void setEditableAndVisible4Bill(FormShowParameter showParameter) {
        // Every rule here reads custom parameters from the opener plus the source-card flag cached
        // earlier, so it depends on initCardBySplitBill or turnPage having run; the link query
        // button shows only for bill status C.
        Map<String, Object> customParams = showParameter.getCustomParams();
        Boolean isManualCode = (Boolean) customParams.get("ismanualcode");
        String bizType = (String) customParams.get("biztype");
        String splitBillStatus = (String) customParams.get("fa_assetsplitbill_billstatus");

        if (BillStatus.C.name().equals(splitBillStatus)) {
            getView().setVisible(true, ITEM_KEY_LINKQUERY);
        } else {
            getView().setVisible(false, ITEM_KEY_LINKQUERY);
        }

        // 非暂存的拆分单不允许确认修改
        boolean isSourceCard = Boolean.parseBoolean((getPageCache().get(PAGE_CACHE_SOURCE_CARD_FLAG)));
        // For any status other than A the confirm button is hidden and header fields keep their
        // state; the facility entry, fixed-field and attachment rules below still apply.
        if (BillStatus.A.name().equals(splitBillStatus) == false) {
            getView().setVisible(false, ITEM_KEY_CONFIRM);
        } else {
            // 原卡不可编辑，业务类型为A时资产数量除外
            if (isSourceCard) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_asset_card");
                Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
                List<String> enableField = new ArrayList<>(16);
                List<String> unEnableFields = new ArrayList<>(16);
                for (IDataEntityProperty pro : propertyMap.values()) {
                    String proName = pro.getName();
                    IDataEntityType parent = pro.getParent();
                    // 排除子分录的属性值
                    if (parent instanceof MainEntityType) {
                        // 业务类型为A时，原卡资产数量可编辑
                        if ("A".equalsIgnoreCase(bizType) && "assetamount".equals(proName)) {
                            enableField.add(proName);
                        } else {
                            unEnableFields.add(proName);
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(enableField)) {
                    getView().setEnable(true, enableField.toArray(new String[0]));
                }
                getPageCache().put(PAGE_CACHE_SOURCE_CARD_UNENABLE_FIELDS, SerializationUtils.serializeToBase64(unEnableFields));
                getView().setEnable(false, unEnableFields.toArray(new String[0]));
            } else {
                // 可编辑的目标卡片字段跟拆分单单据体保持相同
                setEnableByChangeItem(showParameter); // 拆分单不可编辑项，卡片也不可编辑
                getView().setEnable(isManualCode, new String[]{"billno", "number", "barcode"});
            }
        }

        // 设施分录
        // 拆分单暂存 && 卡片是非原卡 && 非查看时可编辑
        if (BillStatus.A.name().equals(splitBillStatus) && isSourceCard == false && !OperationStatus.VIEW.equals(showParameter.getStatus())) {
            getView().setEnable(true, "facility_entry");
            getView().setVisible(true, "addrow", "deleterow");
        } else {
            getView().setEnable(false, "facility_entry");
            getView().setVisible(false, "addrow", "deleterow");
        }

        // These four fields are disabled in every status and for every card type.
        getView().setEnable(false, "org", "assetunit", "sourceflag", "realaccountdate");


        // 只有新增且非原卡时才允许上传
        OperationStatus opStatus = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(opStatus) && isSourceCard == false) {
            getView().setEnable(true, ATTACHMENT_PANEL);
        } else {
            getView().setEnable(false, ATTACHMENT_PANEL);
        }
    }

    /**
     * 编码规则字段缓存
     */
    private void cacheCodeRuleFields() {
        String billNo = (String) getModel().getValue("billno");
        String number = (String) getModel().getValue("number");
        String barCode = (String) getModel().getValue("barcode");
        this.getPageCache().put(PAGE_CACHE_BILLNO, billNo);
        this.getPageCache().put(PAGE_CACHE_NUMBER, number);
        this.getPageCache().put(PAGE_CACHE_BARCODE, barCode);
    }

    /**
     * 重置编码规则字段值
     */
    private void setCodeRuleFieldsVal() {
        // For manual coding or bill status C the cached values are put back; in every other case
        // all three fields are set to null.
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        Boolean isManualCode = (Boolean) customParams.get("ismanualcode");
        String splitBillStatus = (String) customParams.get("fa_assetsplitbill_billstatus");
        String billNo = null;
        String number = null;
        String barCode = null;
        if (isManualCode || BillStatus.C.name().equals(splitBillStatus)) { // 手工录号或拆分单状态为C时，恢复缓存的编号、条码；否则置空
            billNo = this.getPageCache().get(PAGE_CACHE_BILLNO);
            number = this.getPageCache().get(PAGE_CACHE_NUMBER);
            barCode = this.getPageCache().get(PAGE_CACHE_BARCODE);
        }

        getModel().setValue("billno", billNo);
        getModel().setValue("number", number);
        getModel().setValue("barcode", barCode);

        // Clearing the biz-changed flag on the three properties keeps these programmatic sets from
        // counting as user edits of the card data.
        MainEntityType entityType = getModel().getDataEntityType();
        DynamicProperty billNoProp = entityType.getProperty("billno");
        DynamicProperty numberProp = entityType.getProperty("number");
        DynamicProperty barCodeProp = entityType.getProperty("barcode");
        DynamicObject dyObj = getModel().getDataEntity();
        DataEntityState entityState = dyObj.getDataEntityState();
        entityState.setBizChanged(billNoProp.getOrdinal(), false);
        entityState.setBizChanged(numberProp.getOrdinal(), false);
        entityState.setBizChanged(barCodeProp.getOrdinal(), false);
    }

    /**
     * 当拆分单不可编辑时，卡片也不可编辑
     *
     * @param showParameter 卡片的显示参数
     */
    private void setEnableByChangeItem(FormShowParameter showParameter) {
        // The split bill view, found through split_page_id, caches a base64 map from entity name
        // to disabled field names; only the fa_card_real set is used.
        String splitPageId = (String) showParameter.getCustomParams().get("split_page_id");
        IFormView splitView = getView().getView(splitPageId);
        String unenableFieldsStr = splitView.getPageCache().get("page_cache_unenable_fields_card");
        Set<String> unEnableFields = new HashSet<>(8);
        if (StringUtils.isNotEmpty(unenableFieldsStr)) {
            Map<String, Set<String>> unEnableFieldMap = (Map<String, Set<String>>) SerializationUtils.deSerializeFromBase64(unenableFieldsStr);
            if (unEnableFieldMap != null && !unEnableFieldMap.isEmpty()) {
                unEnableFields = unEnableFieldMap.get("fa_card_real");
            }
        }

        // A list cached by an earlier source-card page is re-enabled minus the bill's disabled
        // fields. With a source list of name, model and assetamount and a bill set of model, name
        // and assetamount are enabled and model disabled. removeAll changes only the deserialized
        // copy, so the cached string still holds the full list.
        String unEnableFieldsStr4SourceCard = getPageCache().get(PAGE_CACHE_SOURCE_CARD_UNENABLE_FIELDS);
        if (StringUtils.isNotEmpty(unEnableFieldsStr4SourceCard)) {
            List<String> unEnableFields4SourceCard = (List<String>) SerializationUtils.deSerializeFromBase64(unEnableFieldsStr4SourceCard);
            List<String> enableFields4NewCard = unEnableFields4SourceCard;
            // 新卡可编辑 = 原卡不可编辑字段 - 拆分单不可编辑字段
            if (CollectionUtils.isNotEmpty(unEnableFields)) {
                enableFields4NewCard.removeAll(unEnableFields);
            }
            getView().setEnable(true, enableFields4NewCard.toArray(new String[0]));
            getView().setEnable(false, unEnableFields.toArray(new String[0]));
        } else {
            // Without a cached source-card list only the bill's disabled fields are touched; all
            // other fields keep their current state.
            if (unEnableFields != null && !unEnableFields.isEmpty()) {
                getView().setEnable(false, unEnableFields.toArray(new String[0]));
            }
        }
    }

    /**
     * 判断父页面是否是拆分单
     */
    private boolean parentFormIsSplitBill() {
        // Every split-bill-only branch in this plugin depends on this check, which is true only
        // when the parent form id is exactly fa_assetsplitbill.
        FormShowParameter showParameter = getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        return StringUtils.isNotEmpty(parentFormId) && "fa_assetsplitbill".equals(parentFormId);
    }

    /**
     * 翻页
     *
     * @param pageVector 被点击的翻页控件
     */
    private void turnPage(Vector pageVector) {
        // seq_index_relation maps a 1-based display sequence to a bill entry index, and the
        // current sequence is found from the cached index.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // seq[序号] 从 1 开始
        Map<Integer, Integer> seq2IndexMap = (Map<Integer, Integer>) SerializationUtils.deSerializeFromBase64(String.valueOf(customParams.get("seq_index_relation")));
        int currentSeq = getSeqByIndex(Integer.valueOf(getPageCache().get(SPLIT_ENTRY_INDEX)));
        int maxSeq = (Integer) customParams.get("max_seq");
        int newSeq = currentSeq;
        String key = pageVector.getKey();
        // With max_seq 3 on sequence 3, next gives 4 and is refused by the first check, while last
        // gives 3 and is refused by the same-page check; first on sequence 2 gives 1 and proceeds.
        switch (key) {
            case PAGE_FIRST:
                newSeq = 1;
                break;
            case PAGE_PREVIOUS:
                newSeq = currentSeq - 1;
                break;
            case PAGE_NEXT:
                newSeq = currentSeq + 1;
                break;
            case PAGE_LAST:
                newSeq = maxSeq;
                break;
            default:
                break;
        }

        if (newSeq > maxSeq) {
            getView().showTipNotification(ResManager.loadKDString("已到最后一页，无法切换到下一张资产。", "FaSplitAssetCardEditPlugin_2", "fi-fa-formplugin", new Object[]{}));
            return;
        }
        if (newSeq < 1) {
            getView().showTipNotification(ResManager.loadKDString("当前为第一页，无法切换至上一张资产。", "FaSplitAssetCardEditPlugin_3", "fi-fa-formplugin", new Object[]{}));
            return;
        }

        // 已在首页或尾页
        if (currentSeq == 1 && newSeq == 1) {
            getView().showTipNotification(ResManager.loadKDString("当前为第一页，无法切换至首页。", "FaSplitAssetCardEditPlugin_4", "fi-fa-formplugin", new Object[]{}));
            return;
        }
        if (currentSeq == maxSeq && newSeq == maxSeq) {
            getView().showTipNotification(ResManager.loadKDString("已到最后一页，无法切换至尾页。", "FaSplitAssetCardEditPlugin_5", "fi-fa-formplugin", new Object[]{}));
            return;
        }

        // The new card is rebuilt from the parent bill's current data for this one index, so edits
        // confirmed into the bill reappear when returning to a page, while unconfirmed edits on
        // the current card are replaced by createNewData.
        Integer newIndex = seq2IndexMap.get(newSeq);

        List<Integer> indexList = new ArrayList<>(1);
        indexList.add(newIndex);
        FaSplitBillAndCardHelper helper = new FaSplitBillAndCardHelper();
        DynamicObject splitBill = getView().getView(getView().getFormShowParameter().getParentPageId()).getModel().getDataEntity(true);
        Map<Integer, FaCardDTO> indexCardDTOMap = helper.splitBillConvert2RealFinCardMap(splitBill, indexList);

        FaCardDTO cardDTO = indexCardDTOMap.get(newIndex);
        DynamicObject assetCard = helper.realCard2AssetCard(cardDTO.getRealCard());
        List<DynamicObject> finCards = cardDTO.getFinCardList();
        boolean isSourceCard = cardDTO.isSourceCard();

        Map<Long, DynamicObject> depreUseCardMap = new HashMap<>(finCards.size());
        finCards.stream().forEach(t -> {
            Long depreuseId = t.getLong(Fa.dot("depreuse", "id"));
            depreUseCardMap.put(depreuseId, t);
        });
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);


        // The page cache is written before createNewData, so afterCreateNewData sees an index and
        // takes the page-turn path, and afterBindData reads the new source-card flag.
        getPageCache().put(SPLIT_ENTRY_INDEX, String.valueOf(newIndex));
        getPageCache().put(SPLIT_ENTRY_SEQ, String.valueOf(newSeq));
        getPageCache().put("depreUseCard", depreUseCardStr);
        getPageCache().put(PAGE_CACHE_SOURCE_CARD_FLAG, String.valueOf(isSourceCard));

        setBillCount(newSeq, maxSeq);
        getModel().createNewData(assetCard);
        getView().updateView();
    }

    /**
     * 通过索引获取序号
     *
     * @param index 分录索引
     * @return 对应的序号，未找到时为 null
     */
    private Integer getSeqByIndex(Integer index) {
        // Scans the sequence-to-index map for a value equal to the index and returns its key. With
        // the map 1→0, 2→2, index 2 gives sequence 2; an index not in the map gives null.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // seq[序号] 从 1 开始
        Map<Integer, Integer> seq2IndexMap = (Map<Integer, Integer>) SerializationUtils.deSerializeFromBase64(String.valueOf(customParams.get("seq_index_relation")));

        for (Map.Entry<Integer, Integer> entry : seq2IndexMap.entrySet()) {
            if (entry.getValue().equals(index)) {
                return entry.getKey();
            }
        }
        return null;
    }


    /**
     * 设置页码显示
     *
     * @param current 当前序号
     * @param max 最大序号
     */
    private void setBillCount(int current, int max) {
        // Shows the position as current/max, for example 2/5.
        Label label = (Label) getView().getControl("billcount");
        label.setText(current + "/" + max);
    }
}
