/*
 * Contract for an upgrade step started through one call that takes no arguments.
 */
package kd.fi.fa.business.service.api;

/**
 * 单据回写实物卡片 masterid 的升级服务
 */
public interface FaBillUpdateCardMasterIdUpgradeService {

    void executeUpgradeService();
}
