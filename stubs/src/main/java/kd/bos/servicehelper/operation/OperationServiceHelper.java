// Stand-in for the host platform (kd.bos): runs an operation on data entities: save, submit, audit, unaudit and delete change and store them; an operation
// key the module declares in the entity's metadata ("operations") succeeds and leaves the work to the plug-ins, or stores the
// value it declares ("set:<field>=<value>"). The operation plug-ins the metadata lists for a key ("plugins": {"operation:<key>":
// [..]}) get the data entities before they are stored. Save and submit
// fail while a field the metadata marks "mustinput" is empty.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.OperateOption;

public class OperationServiceHelper {

    private static final List<String> STANDARD = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] objects) {
        return executeOperate(operateKey, entityId, objects, null);
    }

    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] objects, Object option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String opType = operationType(type, operateKey);
        OperationResult result = new OperationResult();
        if (opType == null) {
            result.addError(String.format(ResManager.loadKDString("操作“%1$s”在“%2$s”中不存在。", "OperationServiceHelper_0", "bos-form-business"),
                    operateKey, entityId));
            return result;
        }
        if (objects.length == 0 && STANDARD.contains(opType)) {
            result.addError(ResManager.loadKDString("请选择要执行的数据。", "OperationServiceHelper_6", "bos-form-business"));
            return result;
        }
        String statusField = type.getProperty("billstatus") != null ? "billstatus"
                : type instanceof BasedataEntityType && type.getProperty("status") != null ? "status" : null;
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject o : objects) {
            String status = statusField == null ? null : o.getString(statusField);
            String error = check(opType, status);
            if (error == null && ("save".equals(opType) || "submit".equals(opType))) {
                error = mustInput(type, o, "");
                if (error != null) {
                    result.setMessage("");
                }
            }
            if (error != null) {
                result.addError(String.format(error, number(o)));
                continue;
            }
            if (statusField != null) {
                o.set(statusField, next(opType, status));
            }
            done.add(o);
        }
        DynamicObject[] doneArray = done.toArray(new DynamicObject[0]);
        for (String className : doneArray.length == 0 ? new ArrayList<String>() : type.getPlugins("operation:" + operateKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                if (option instanceof OperateOption) {
                    plugin.setOption((OperateOption) option);
                }
                // In this stub each plug-in receives only beginOperationTransaction, and a new
                // instance is made for each one. The platform's operation service also raises the
                // plug-in's other events, such as onAddValidators,
                // beforeExecuteOperationTransaction and afterExecuteOperationTransaction.
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(doneArray));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + className + " of " + entityId + ": " + e, e);
            }
        }
        if ("delete".equals(opType) && doneArray.length > 0) {
            DeleteServiceHelper.delete(type, Arrays.stream(doneArray).map(DynamicObject::getPkValue).toArray());
        } else if (STANDARD.contains(opType) && doneArray.length > 0) {
            SaveServiceHelper.save(doneArray);
        } else if (opType.startsWith("set:") && doneArray.length > 0) {
            // a module operation declared "set:<field>=<value>" stores that value (e.g. closing a book's initialisation)
            String[] fieldValue = opType.substring(4).split("=", 2);
            Arrays.stream(doneArray).forEach(o -> o.set(fieldValue[0], fieldValue[1]));
            SaveServiceHelper.save(doneArray);
        }
        for (DynamicObject o : doneArray) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    /** The type of an operation key: its type in the metadata, or the key itself for a standard operation. */
    public static String operationType(MainEntityType type, String operateKey) {
        String opType = type.getOperations().get(operateKey);
        return opType != null ? opType : STANDARD.contains(operateKey) ? operateKey : null;
    }

    private static String check(String opType, String status) {
        boolean empty = status == null || status.isEmpty();
        switch (opType) {
            case "submit":
                return empty || "A".equals(status) ? null
                        : ResManager.loadKDString("%s：单据状态不是暂存，不能提交。", "OperationServiceHelper_1", "bos-form-business");
            case "unsubmit":
                return empty || "B".equals(status) ? null
                        : ResManager.loadKDString("%s：单据状态不是已提交，不能撤销。", "OperationServiceHelper_2", "bos-form-business");
            case "audit":
                return empty || "B".equals(status) ? null
                        : ResManager.loadKDString("%s：单据状态不是已提交，不能审核。", "OperationServiceHelper_3", "bos-form-business");
            case "unaudit":
                return empty || "C".equals(status) ? null
                        : ResManager.loadKDString("%s：单据状态不是已审核，不能反审核。", "OperationServiceHelper_4", "bos-form-business");
            case "delete":
                return empty || "A".equals(status) ? null
                        : ResManager.loadKDString("%s：单据状态不是暂存，不能删除。", "OperationServiceHelper_5", "bos-form-business");
            default:
                return null;
        }
    }

    /** The first must-input field left empty ("%s" stands for the bill's number), or null. */
    private static String mustInput(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject o, String row) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    String error = mustInput(rows.getDynamicObjectType(), rows.get(i), row + String.format(
                            ResManager.loadKDString("%s第%d行：", "OperationServiceHelper_8", "bos-form-business"),
                            rows.getDynamicObjectType().getDisplayName(), i + 1));
                    if (error != null) {
                        return error;
                    }
                }
            } else if (((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isMustInput()
                    && (o.get(p.getName()) == null || o.get(p.getName()).toString().trim().isEmpty())) {
                return "%s：" + row + String.format(ResManager.loadKDString("请填写“%s”。", "OperationServiceHelper_7", "bos-form-business"),
                        p.getDisplayName());
            }
        }
        return null;
    }

    private static String next(String opType, String status) {
        switch (opType) {
            case "save":
                return status == null || status.isEmpty() ? "A" : status;
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return status;
        }
    }

    private static String number(DynamicObject o) {
        for (String name : new String[] {"billno", "number"}) {
            if (o.containsProperty(name) && o.getString(name) != null && !o.getString(name).isEmpty()) {
                return o.getString(name);
            }
        }
        return String.valueOf(o.getPkValue());
    }
}
