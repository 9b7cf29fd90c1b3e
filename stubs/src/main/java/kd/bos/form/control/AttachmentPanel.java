// Stand-in for the host platform (kd.bos): an attachment panel holding the attachments shown (one map per file).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> data = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(data);
    }

    public void remove(Map<String, Object> attachment) {
        if (data.remove(attachment)) {
            putState("data", new ArrayList<>(data));
        }
    }

    /** The user uploads a file: it waits in the panel as a temporary attachment of the page until the bill keeps it. */
    public void upload(String name) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("url", "tempfile/" + getView().getPageId() + "/" + name);
        data.add(attachment);
        putState("data", new ArrayList<>(data));
    }

    public void bindData(List<Map<String, Object>> attachments) {
        data.clear();
        if (attachments != null) {
            data.addAll(attachments);
        }
        putState("data", new ArrayList<>(data));
    }
}
