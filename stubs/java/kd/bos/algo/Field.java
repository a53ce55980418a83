// Stand-in for the host platform's in-memory data set (kd.bos.algo): a named, typed column.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type == null ? DataType.OBJECT : type;
    }

    public String getName() { return name; }
    public String getAlias() { return name; }
    public DataType getDataType() { return type; }
    @Override public String toString() { return name + ":" + type; }
}
