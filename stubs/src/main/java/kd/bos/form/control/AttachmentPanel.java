// Stand-in for the host platform (kd.bos): an attachment panel holding the attachments shown (one map per file).
package kd.bos.form.control;

import java.util.ArrayList;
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

    public void bindData(List<Map<String, Object>> attachments) {
        data.clear();
        if (attachments != null) {
            data.addAll(attachments);
        }
        putState("data", new ArrayList<>(data));
    }
}
