// Stand-in for the host platform (kd.bos): the data model of an open bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    boolean isFromImport();
}
