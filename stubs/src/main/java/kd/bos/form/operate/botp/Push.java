// Stand-in for the host platform (kd.bos): shows the target bills made by a push (one bill, or a list of them).
package kd.bos.form.operate.botp;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Push {

    /** Opens the (first) target bill in a new tab. */
    public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean isDraft) {
        if (result.getTargetBillIds().isEmpty()) {
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(targetFormId(pushArgs, result));
        param.setPkId(result.getTargetBillIds().iterator().next());
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /** Opens the list of the target bills in a new tab. */
    public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean isDraft) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(targetFormId(pushArgs, result));
        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new ArrayList<>(result.getTargetBillIds())));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    private static String targetFormId(PushArgs pushArgs, ConvertOperationResult result) {
        return result.getTargetBillFormId() != null ? result.getTargetBillFormId() : pushArgs.getTargetEntityNumber();
    }
}
