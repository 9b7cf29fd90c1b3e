/*
 * Describes, for each bill entity, where its physical-card reference and its master id field sit,
 * so the bill can take the master id of each physical card it refers to. Each constant holds four
 * values: the entity name, the entry name, the physical-card field and the master id field.
 * getEnumByEntityName maps an entity name back to its constant.
 */
package kd.fi.fa.business;

/**
 * 需要按实物卡片回写 masterid 的单据：单据、分录（null 为单据头）、实物卡片字段、masterid 字段
 */
public enum FaUpgradeMasterIdBillTypeEnum {
    /** 财务卡片 */
    FIN_CARD("fa_card_fin", null, "realcard", "realcardmasterid"),
    /** 资产合并单 */
    MERGE_BILL("fa_mergebill", "inentryentity", "inrealcard", "inrealcardmasterid");

    private final String entityName;
    /**
     * Null when the fields sit on the bill header, as for FIN_CARD.
     */
    private final String entryName;
    private final String realCardField;
    private final String masterIdField;

    FaUpgradeMasterIdBillTypeEnum(String entityName, String entryName, String realCardField, String masterIdField) {
        this.entityName = entityName;
        this.entryName = entryName;
        this.realCardField = realCardField;
        this.masterIdField = masterIdField;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getRealCardField() {
        return realCardField;
    }

    public String getMasterIdField() {
        return masterIdField;
    }

    /**
     * Scans the constants in order and returns null for an unknown name; a null name also gives
     * null, because equals is called on the stored name.
     */
    public static FaUpgradeMasterIdBillTypeEnum getEnumByEntityName(String entityName) {
        for (FaUpgradeMasterIdBillTypeEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value;
            }
        }
        return null;
    }
}
