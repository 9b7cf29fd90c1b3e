/*
 * Fills defaults on an imported real card: a blank bill status becomes A, a blank business status
 * becomes READY, and a null or zero asset amount becomes one.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.mvc.bill.BillModel;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 实物卡片导入
 */
public class RealCardImportHandler {

    public void handleImport(BillModel model) {
        setDefaultValue(model);
    }

    /**
     * 单据导入默认值：暂存、待用的卡片，数量至少为1
     */
    protected void setDefaultValue(BillModel model) {
        if (StringUtils.isBlank(model.getValue("billstatus"))) {
            model.setValue("billstatus", BillStatus.A.name());
        }
        if (StringUtils.isBlank(model.getValue("bizstatus"))) {
            model.setValue("bizstatus", BizStatusEnum.READY.name());
        }
        BigDecimal assetAmount = (BigDecimal) model.getValue("assetamount");
        // The check uses compareTo, so a zero with any scale, such as 0.00, is replaced too; a
        // negative amount is kept as it is.
        if (assetAmount == null || BigDecimal.ZERO.compareTo(assetAmount) == 0) {
            model.setValue("assetamount", BigDecimal.ONE);
        }
    }
}
