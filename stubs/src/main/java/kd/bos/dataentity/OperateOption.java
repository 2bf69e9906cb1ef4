// Stand-in for the host platform's operation options: named string variables.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public OperateOption copy() {
        OperateOption copy = new OperateOption();
        copy.variables.putAll(variables);
        return copy;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }


    public Map<String, String> getVariables() {
        return variables;
    }

    /** Whether the variable is set; its value goes into the reference. */
    @SuppressWarnings("unchecked")
    public boolean tryGetVariableValue(String name, RefObject<?> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        ((RefObject<Object>) value).setValue(variables.get(name));
        return true;
    }
}
