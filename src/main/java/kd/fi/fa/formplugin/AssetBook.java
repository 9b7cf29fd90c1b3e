/*
 * Serializable so it can be cached; the ids and names are strings, while curPeriod and depresystem
 * are long values.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;

// 变更单缓存的资产账簿信息
class AssetBook implements Serializable {

    private static final long serialVersionUID = 1L;

    String orgId;
    String assetBookId;
    String depreuse;
    String depreuseName;
    String basecurrent;
    long curPeriod;
    long depresystem;
}
