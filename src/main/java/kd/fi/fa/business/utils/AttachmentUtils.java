package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 附件面板数据工具：区分临时附件（已上传未保存）与已保存附件
 */
public class AttachmentUtils {

    private static final String URL = "url";
    private static final String TEMP_FLAG = "tempfile";

    public static List<Map<String, Object>> getTempDataFromSources(List<Map<String, Object>> sources) {
        if (sources == null) {
            return new ArrayList<>(0);
        }
        return sources.stream().filter(AttachmentUtils::isTemp).collect(Collectors.toList());
    }

    /**
     * 把临时附件保存到单据上，返回保存后面板的全部附件
     *
     * @return 有临时附件时为保存后的附件数据，否则为空集合
     */
    public static List<Map<String, Object>> saveTempAndUpload(List<Map<String, Object>> sources, String attachKey,
            String entityNum, long billPkId) {
        List<Map<String, Object>> result = new ArrayList<>(0);
        if (getTempDataFromSources(sources).isEmpty()) {
            return result;
        }
        for (Map<String, Object> source : sources) {
            if (!isTemp(source)) {
                result.add(source);
                continue;
            }
            Map<String, Object> saved = new HashMap<>(source);
            saved.put(URL, entityNum + "/" + billPkId + "/" + attachKey + "/" + source.get("name"));
            saved.put("entityNum", entityNum);
            saved.put("billPkId", billPkId);
            saved.put("status", "success");
            result.add(saved);
        }
        return result;
    }

    private static boolean isTemp(Map<String, Object> attachment) {
        Object url = attachment.get(URL);
        return url != null && url.toString().contains(TEMP_FLAG);
    }
}
