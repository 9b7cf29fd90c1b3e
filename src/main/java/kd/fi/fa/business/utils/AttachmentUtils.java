/*
 * Picks out the temporary entries of attachment panel data, meaning those whose url contains
 * tempfile. It uploads them to a bill and then reads back all of that panel's attachments for the
 * bill.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件面板数据工具：区分临时附件（已上传未保存）与已保存附件
 */
public class AttachmentUtils {

    private static final String URL = "url";
    private static final String TEMP_FLAG = "tempfile";

    public static List<Map<String, Object>> getTempDataFromSources(List<Map<String, Object>> sources) {
        // Null input gives an empty list rather than an exception.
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
        List<Map<String, Object>> tempAttachments = getTempDataFromSources(sources);
        // When there are no temporary entries, nothing is uploaded and an empty list is returned,
        // not the attachments already saved.
        if (tempAttachments.isEmpty()) {
            return new ArrayList<>(0);
        }
        AttachmentServiceHelper.upload(entityNum, billPkId, attachKey, tempAttachments);
        return AttachmentServiceHelper.getAttachments(entityNum, billPkId, attachKey);
    }

    private static boolean isTemp(Map<String, Object> attachment) {
        Object url = attachment.get(URL);
        // An entry without a url counts as already saved.
        return url != null && url.toString().contains(TEMP_FLAG);
    }
}
