// Stand-in for the host platform (kd.bos): the data model of a bill (or any) form.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class BillModel extends AbstractFormDataModel implements IBillModel {

    private boolean fromImport;

    public BillModel(String entityId) {
        super(entityId);
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
