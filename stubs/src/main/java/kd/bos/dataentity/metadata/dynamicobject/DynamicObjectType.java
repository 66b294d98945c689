/*
 * Host platform stand-in (kd.bos): the type of a data object, known by its entity name; every property name answers.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return new DynamicProperty(name);
    }

    public String getDBRouteKey() {
        return "drp";
    }
}
