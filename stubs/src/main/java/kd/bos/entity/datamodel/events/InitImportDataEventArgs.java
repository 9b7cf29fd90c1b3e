// Stand-in for the host platform (kd.bos): the rows of an import, before any is imported; rows may be refused.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {

    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, String> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<Integer, String> getCancelMessages() {
        return cancelMessages;
    }

    public void addCancelMessage(int index, int row, int col, String message) {
        cancelMessages.merge(index, message, (a, b) -> a + " " + b);
    }
}
