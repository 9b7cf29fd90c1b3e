// Stand-in for the host platform (kd.bos): the variables passed along with an operation.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
