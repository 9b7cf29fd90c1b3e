/*
 * Finds which real cards already have business after the accounting period that contains a
 * business date. checkAndReturnRealCard resolves that period through the period type of the org's
 * main book. It flags a card when one of its financial card rows is in a later period or was
 * booked after the period end, or when the real card's own account date is after the period end;
 * busyType decides which of these two checks run. check wraps the result and turns the flagged ids
 * into card numbers joined with 、.
 */
package kd.fi.fa.business.periodclose;

import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * 后续业务检查：业务日期所在期间之后，实物卡片已有业务（财务卡片有以后期间的版本）或在以后期间入账
 */
public class FutureBizChecker {

    private final Long orgId;
    /**
     * A null or empty set means no card is flagged.
     */
    private final Set<?> realCardIds;
    private final Date bizDate;
    private final BusyTypeDetailEnum busyType;

    /**
     * @param bizBillId 当前业务单据（不参与判断时传 null）
     */
    public FutureBizChecker(Object bizBillId, Long orgId, Set<?> realCardIds, Date bizDate, BusyTypeDetailEnum busyType) {
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.bizDate = bizDate;
        this.busyType = busyType;
    }

    /**
     * @return 存在后续业务时，返回这些卡片的编码
     */
    public Optional<String> check() {
        // An empty result returns early, so the number query runs only when at least one card is
        // flagged.
        Set<Object> cardIds = checkAndReturnRealCard();
        if (cardIds.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder numbers = new StringBuilder();
        // The query is ordered by number, so flagged cards A2 and A1 give "A1、A2".
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "number", new QFilter("id", "in", cardIds).toArray(), "number")) {
            if (numbers.length() > 0) {
                numbers.append("、");
            }
            numbers.append(card.getString("number"));
        }
        return Optional.of(numbers.toString());
    }

    public Set<Object> checkAndReturnRealCard() {
        Set<Object> result = new HashSet<>();
        if (bizDate == null || realCardIds == null || realCardIds.isEmpty()) {
            return result;
        }
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId, "periodtype");
        if (mainBook == null) {
            return result;
        }
        // The period is looked up by date within the main book's period type; a date that falls in
        // no defined period ends the check with an empty result.
        DynamicObject period = PeriodUtil.getPeriodByDate(bizDate, "id,enddate", mainBook.getLong("periodtype"));
        if (period == null) {
            return result;
        }
        long periodId = period.getLong("id");
        Date periodEnd = period.getDate("enddate");
        // The financial card check runs for every busy type except REAL_CHG. Comparing bizperiod
        // with periodId as numbers follows the period id layout described at
        // FaBizUtils.YEAR_PERIOD_L.
        if (busyType != BusyTypeDetailEnum.REAL_CHG) {
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("realcard", "in", realCardIds)};
            for (DynamicObject finCard : QueryServiceHelper.query("fa_card_fin", "realcard,bizperiod,finaccountdate", filters)) {
                Date accountDate = finCard.getDate("finaccountdate");
                // Either condition is enough: with a period ending 31 March, a version booked on 2
                // April is flagged even when its bizperiod id is not greater.
                if (finCard.getLong("bizperiod") > periodId || (accountDate != null && accountDate.after(periodEnd))) {
                    result.add(finCard.getLong("realcard"));
                }
            }
        }
        // The real card check runs for every busy type except FIN_CHG, so REAL_FIN_CHG runs both
        // checks.
        if (busyType != BusyTypeDetailEnum.FIN_CHG) {
            for (DynamicObject realCard : QueryServiceHelper.query("fa_card_real", "id,realaccountdate",
                    new QFilter("id", "in", realCardIds).toArray())) {
                Date accountDate = realCard.getDate("realaccountdate");
                if (accountDate != null && accountDate.after(periodEnd)) {
                    result.add(realCard.getLong("id"));
                }
            }
        }
        return result;
    }
}
