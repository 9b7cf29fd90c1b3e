// Stand-in for the host platform (kd.bos): one row is about to be imported, may be cancelled.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source, sourceData, option);
    }

    public void setCancelMessage(String message) {
        getCancelMessages().add(message);
    }
}
