/*
 * Prepares and guards an edit form for a card's attached device rows. Before binding, the form
 * copies the card id, the org and the passed-in JSON rows from the caller's custom parameters into
 * the model, then marks the model unchanged. A save with no edits, where the row count still
 * matches, is cancelled and a message is shown whose callback closes the form. A successful save
 * returns "success" to the parent. Closing the page releases the mutex keyed by the card id.
 */
package kd.fi.fa.formplugin.realcard;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.MapUtils;

public class AdditionDeviceRecordEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // MapUtils.getLong gives null when the key is absent, so the field is then set to null.
        Long realcard = MapUtils.getLong(customParams, "realcard");
        this.getModel().setValue("realcard", realcard);

        Long org = MapUtils.getLong(customParams, "org");
        this.getModel().setValue("org", org);

        IFormView formView = this.getView();
        // The caller passes the rows under "entry" as JSON objects whose keys match the entry's
        // property names.
        List<JSONObject> advs = (List<JSONObject>) formView.getFormShowParameter().getCustomParam("entry");
        if (advs != null && advs.size() > 0) {
            IDataModel dataModel = this.getModel();
            //当前分录对象
            DynamicObjectCollection entry = dataModel.getEntryEntity("entryentity");
            //分录先全部删除
            entry.clear();
            //重新添加新行
            dataModel.batchCreateNewEntryRow("entryentity", advs.size());
            //分录描述
            DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
            // index is the target row and moves in step with advs, so each JSON object fills the
            // row batchCreateNewEntryRow made for it.
            int index = 0;
            for (JSONObject adv : advs) {
                //按照分录描述赋值
                for (Iterator iterator = properties.iterator(); iterator.hasNext(); ) {
                    IDataEntityProperty key = (IDataEntityProperty) iterator.next();
                    // id and seq are left to the newly created rows rather than copied from the
                    // JSON.
                    if (!"id".equals(key.getName()) && !"seq".equals(key.getName())) {
                        // A nested JSON object is treated as a reference value, and only its "id"
                        // is written to the field.
                        if (adv.get(key.getName()) instanceof JSONObject) {
                            String keyName = key.getName();
                            //特殊字段赋值
                            dataModel.setValue(keyName, ((JSONObject) adv.get(key.getName())).get("id"), index);
                        } else {
                            // Keys absent or null in the JSON leave the new row's default value in
                            // place.
                            if (adv.get(key.getName()) != null) {
                                //其它字段赋值
                                dataModel.setValue(key.getName(), adv.get(key.getName()), index);
                            }
                        }
                    }
                }
                index++;
            }
        }
        // Filling the rows programmatically sets the changed flag, so it is cleared here; a later
        // save can then tell whether the user edited anything.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            boolean dataChanged = this.getModel().getDataChanged();
            if (!dataChanged) {
                List<JSONObject> advs = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParam("entry");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Only rows with a non-empty facilitynumber count as real rows, so blank rows are
                // left out of the comparison.
                long effectRow = entryEntity.stream().filter(r -> StringUtils.isNotEmpty(r.getString("facilitynumber"))).count();
                // For example, if 3 rows were passed in, the model is unchanged and 3 rows have a
                // facilitynumber, the save is cancelled; 3 passed rows with 2 filled rows would
                // let it proceed.
                if (advs != null && advs.size() == effectRow) {
                    args.setCancel(true);
                    this.getView().showConfirm(ResManager.loadKDString("附属设备修改前后无变化。", "AdditionDeviceRecordEditPlugin_0", "fi-fa-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("cancelSave", this));
                }
            }
        }
    }

    /**
     * 保存成功，返回标识
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                // The parent receives "success" only after a successful save.
                this.getView().returnDataToParent("success");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Closing on "cancelSave" ends the no-change path instead of leaving the form open.
        if ("cancelSave".equals(callBackId)) {
            this.getView().close();
        }
    }

    //页面关闭，释放锁
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        Object realcard = this.getView().getFormShowParameter().getCustomParams().get("realcard");
        if (null != realcard) {
            // The key "mdf" plus the card id is used for each card, so releasing on page close
            // frees the lock taken for that card.
            MutexHelper.release("fa_additiondevrecord", "modifydev", "mdf" + realcard.toString());
        }
    }
}
