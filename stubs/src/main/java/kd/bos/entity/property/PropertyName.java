// Stand-in for the host platform's field property, seen by plugins through getName().
package kd.bos.entity.property;

public class PropertyName {
    private final String name;

    public PropertyName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
