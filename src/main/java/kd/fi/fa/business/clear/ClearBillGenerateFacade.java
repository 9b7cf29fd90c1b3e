/*
 * Recomputes each clearing-bill detail row from its financial card. It loads the card's value
 * fields, scales them by the row's clearing rate and rounds them to the base currency's amount
 * precision. It then writes them back, or only records them. The returned map works as a log keyed
 * by card number and depreciation use name.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.FaCurrencyUtil;

// 清理单保存前按财务卡片重算清理金额
public class ClearBillGenerateFacade {

    /**
     * Only these fields are loaded, which is enough for the amounts and the log key.
     */
    private static final String FIN_FIELDS = "number,depreuse,originalval,accumdepre,decval,netamount,preresidualval";

    /**
     * @param clearBill 清理单
     * @param onlyLog 只取重算结果，不改写清理单
     * @return 分录（卡片编码_折旧用途）对应的重算结果
     */
    public Map<String, String> resetBeforeSave(DynamicObject clearBill, boolean onlyLog) {
        Map<String, String> logMap = new LinkedHashMap<>();
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject fincard = entry.getDynamicObject("fincard");
            // Rows without a financial card are skipped and do not appear in the log.
            if (fincard == null) {
                continue;
            }
            DynamicObject fin = BusinessDataServiceHelper.loadSingle(fincard.getPkValue(), "fa_card_fin", FIN_FIELDS);
            DynamicObject basecurrency = entry.getDynamicObject("basecurrency");
            BigDecimal rate = entry.getBigDecimal("clearrate");
            // A missing or zero rate is treated as 1, so the full card values are used. Otherwise,
            // for example, a rate of 0.4 on an original value of 1000 gives 400.
            if (rate == null || rate.signum() == 0) {
                rate = BigDecimal.ONE;
            }
            // 原值部分清理时清理原值为录入值
            BigDecimal assetValue = "0".equals(entry.getString("isclearall")) ? entry.getBigDecimal("assetvalue")
                    : FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, fin.getBigDecimal("originalval").multiply(rate));
            // When isclearall is "0", the asset value keeps the entered amount. Accumulated
            // depreciation and the other amounts are derived from the card in every case.
            BigDecimal addupDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, fin.getBigDecimal("accumdepre").multiply(rate));
            BigDecimal decval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, fin.getBigDecimal("decval").multiply(rate));
            BigDecimal netAmount = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, fin.getBigDecimal("netamount").multiply(rate));
            BigDecimal preResidualVal = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, fin.getBigDecimal("preresidualval").multiply(rate));
            DynamicObject depreuse = fin.getDynamicObject("depreuse");
            // The key is card number and depreciation use name joined by an underscore. Without a
            // depreciation use the suffix is empty, and two rows with the same key overwrite each
            // other in the map.
            String key = String.format("%s_%s", fin.getString("number"), depreuse == null ? "" : depreuse.getString("name"));
            // The rate is printed without trailing zeros, for example 0.50 prints as 0.5.
            logMap.put(key, String.format(ResManager.loadKDString("清理比例：%1$s，资产原值：%2$s，累计折旧：%3$s，减值准备：%4$s，资产净额：%5$s，预计净残值：%6$s",
                    "ClearBillGenerateFacade_0", "fi-fa-formplugin"), rate.stripTrailingZeros().toPlainString(),
                    assetValue, addupDepre, decval, netAmount, preResidualVal));
            // With onlyLog set, the bill is left unchanged and the caller gets only the map.
            if (!onlyLog) {
                entry.set("assetvalue", assetValue);
                entry.set("addupdepre", addupDepre);
                entry.set("decval", decval);
                entry.set("netamount", netAmount);
                entry.set("preresidualval", preResidualVal);
            }
        }
        return logMap;
    }
}
