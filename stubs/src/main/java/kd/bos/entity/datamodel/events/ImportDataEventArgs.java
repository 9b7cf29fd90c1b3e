// Stand-in for the host platform (kd.bos): one imported row (its source data, options and cancel messages).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public void addCancelMessage(int index, int row, String message) {
        cancelMessages.add(message);
    }
}
