// Stand-in for the host platform (kd.bos): a transfer box (items to choose from on one side, chosen items on the other).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferContainer extends Control {

    private List<Object> data = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();

    /** source: {"data": [item maps with "id", "text"...]}, target: {"selected": [ids]}. */
    @SuppressWarnings("unchecked")
    public void setTransferListData(Map<String, Object> source, Map<String, Object> target) {
        Object d = source == null ? null : source.get("data");
        Object s = target == null ? null : target.get("selected");
        data = d instanceof List ? new ArrayList<>((List<Object>) d) : new ArrayList<>();
        List<String> offered = new ArrayList<>();
        for (Object item : data) {
            offered.add(item instanceof Map ? ((Map<String, Object>) item).get("id") + " " + ((Map<String, Object>) item).get("text") : String.valueOf(item));
        }
        putState("data", offered);
        select(s instanceof List ? (List<Object>) s : new ArrayList<>());
    }

    /** The user moves the items with these ids to the chosen side (and the others back). */
    public void select(List<?> ids) {
        selected = new ArrayList<>();
        for (Object id : ids) {
            selected.add(String.valueOf(id));
        }
        putState("selected", new ArrayList<>(selected));
    }

    /** The chosen items, each a map with at least "id". */
    @SuppressWarnings("unchecked")
    public List<Object> getSelectedData() {
        List<Object> result = new ArrayList<>();
        for (Object id : selected) {
            Object item = null;
            for (Object d : data) {
                if (d instanceof Map && id.equals(String.valueOf(((Map<String, Object>) d).get("id")))) {
                    item = d;
                    break;
                }
            }
            result.add(item != null ? item : new HashMap<>(Map.of("id", id)));
        }
        return result;
    }
}
