/*
 * Holds one physical card and its financial cards, as built by the split helper and written back
 * to a split bill.
 */
package kd.fi.fa.business.card;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一张资产卡片：实物卡片及其各折旧用途的财务卡片
 */
public class FaCardDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否拆分前的原卡 */
    private final Boolean sourceCard;
    private final DynamicObject realCard;
    private final List<DynamicObject> finCardList;

    public FaCardDTO(Boolean sourceCard, DynamicObject realCard, List<DynamicObject> finCardList) {
        this.sourceCard = sourceCard;
        this.realCard = realCard;
        this.finCardList = finCardList;
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public boolean isSourceCard() {
        // A null flag reads as false, since only Boolean.TRUE counts.
        return Boolean.TRUE.equals(sourceCard);
    }

    public List<DynamicObject> getFinCardList() {
        // Returns the list that was passed in, not a copy.
        return finCardList;
    }
}
