// Stand-in for the host platform (kd.bos): the attachment service; an uploaded attachment is kept against its bill (bos_attachment).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    /** Keeps the (temporary) attachments against the bill's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        DynamicObject[] rows = attachments.stream().map(a -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("formid", formId);
            row.set("pkid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", a.get("name"));
            row.set("url", formId + "/" + pkId + "/" + attachKey + "/" + a.get("name"));
            return row;
        }).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(rows);
    }

    /** The attachments kept against the bill's panel, in the order they came. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("pkid", "=", String.valueOf(pkId)),
            new QFilter("attachkey", "=", attachKey)};
        return QueryServiceHelper.query("bos_attachment", "name, url", filters, "id").stream().map(r -> {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("name", r.getString("name"));
            attachment.put("url", r.getString("url"));
            return attachment;
        }).collect(Collectors.toList());
    }
}
