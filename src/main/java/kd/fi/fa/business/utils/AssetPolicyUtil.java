/*
 * Finds the asset policy entry that applies to an asset category under a depreciation system.
 * getAssetPolicyInfoByDepreSystemIds loads the systems' policy entries and pairs each one with its
 * category's long number. getByAssetPolicyInfoAndCateLongNumber picks, among those pairs, the
 * longest long number that is the category itself or one of its ancestors. getByBookAndCat chains
 * the two, starting from an asset book id and a category id.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 资产政策：折旧制度的资产政策明细按资产分类匹配，取长编码最接近的分类
 */
public class AssetPolicyUtil {

    private static final String ASSETPOLICY_ENTRY = "assetpolicy_entry";

    /**
     * @return 折旧制度id -> [(资产分类长编码, 资产政策明细)]
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemIds) {
        DynamicObject[] depreSystems = BusinessDataServiceHelper.load(depreSystemIds, "fa_depresystem");
        Set<Object> catIds = new HashSet<>();
        for (DynamicObject depreSystem : depreSystems) {
            for (DynamicObject entry : depreSystem.getDynamicObjectCollection(ASSETPOLICY_ENTRY)) {
                // Category ids are collected first so that all long numbers come from a single
                // query.
                catIds.add(entry.getLong("assetcat_id"));
            }
        }
        // If an id appears twice, the first long number is kept.
        Map<Long, String> catLongNumbers = QueryServiceHelper.query("fa_assetcategory", "id,longnumber",
                new QFilter("id", "in", catIds).toArray()).stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("longnumber"), (a, b) -> a));
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>(depreSystems.length);
        for (DynamicObject depreSystem : depreSystems) {
            List<Tuple<String, DynamicObject>> policies = new ArrayList<>();
            for (DynamicObject entry : depreSystem.getDynamicObjectCollection(ASSETPOLICY_ENTRY)) {
                String longNumber = catLongNumbers.get(entry.getLong("assetcat_id"));
                // Entries whose category was not found are dropped.
                if (longNumber != null) {
                    policies.add(new Tuple<>(longNumber, entry));
                }
            }
            result.put(depreSystem.getPkValue(), policies);
        }
        return result;
    }

    /**
     * 资产分类（长编码）适用的资产政策明细：本分类或最近的上级分类的政策
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String, DynamicObject>> policies) {
        DynamicObject match = null;
        int matchLength = -1;
        if (catLongNumber == null || policies == null) {
            return null;
        }
        for (Tuple<String, DynamicObject> policy : policies) {
            String policyNumber = policy.item1;
            // The longest matching number is the nearest ancestor. Example: for 01.02.03, policies
            // on 01 and 01.02 both match and 01.02 wins. On equal length, the first entry is kept.
            if (isSelfOrAncestor(catLongNumber, policyNumber) && policyNumber.length() > matchLength) {
                match = policy.item2;
                matchLength = policyNumber.length();
            }
        }
        return match;
    }

    public static boolean isSelfOrAncestor(String catLongNumber, String policyNumber) {
        // A plain prefix is not enough: 0102 starts with 01 but is a different category, so the
        // next character must be neither a letter nor a digit, as in 01.02.
        if (!catLongNumber.startsWith(policyNumber)) {
            return false;
        }
        if (catLongNumber.length() == policyNumber.length()) {
            return true;
        }
        return !Character.isLetterOrDigit(catLongNumber.charAt(policyNumber.length()));
    }

    /**
     * 资产账簿的折旧制度下，资产分类适用的资产政策明细
     */
    public static DynamicObject getByBookAndCat(Object assetBookId, Object assetCatId) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "depresystem", new QFilter("id", "=", assetBookId).toArray());
        DynamicObject cat = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", new QFilter("id", "=", assetCatId).toArray());
        // An unknown book or category gives null.
        if (book == null || cat == null) {
            return null;
        }
        Object depreSystemId = book.get("depresystem");
        Map<Object, List<Tuple<String, DynamicObject>>> policies = getAssetPolicyInfoByDepreSystemIds(new Object[]{depreSystemId});
        // The result is null when no entry matches the category or any of its ancestors.
        return getByAssetPolicyInfoAndCateLongNumber(cat.getString("longnumber"), policies.get(depreSystemId));
    }
}
