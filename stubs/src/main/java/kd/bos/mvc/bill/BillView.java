// Stand-in for the host platform (kd.bos): the view of an open bill form.
package kd.bos.mvc.bill;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter showParameter) {
        super(showParameter, "bill");
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        state.put("billstatus", status);
    }

    /** A stored bill shows the attachments kept against it in its attachment panels. */
    @Override
    protected void afterBind() {
        Object pk = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
        JSONObject controls = rawMetadata(getFormId()).getJSONObject("controls");
        if (pk == null || controls == null) {
            return;
        }
        controls.forEach((key, controlClass) -> {
            List<Map<String, Object>> attachments = "AttachmentPanel".equals(controlClass)
                    ? AttachmentServiceHelper.getAttachments(entityId(), pk, key) : List.of();
            if (!attachments.isEmpty()) {
                ((AttachmentPanel) getControl(key)).bindData(attachments);
            }
        });
    }
}
