package kd.fi.fa.business.enums.lease;

/**
 * 利息摊销方案（系统参数 interest_amortize_schema）
 */
public enum InterestAmortizeSchema {
    /** 按付款计划摊销：整笔计入计划付款日 */
    A
}
