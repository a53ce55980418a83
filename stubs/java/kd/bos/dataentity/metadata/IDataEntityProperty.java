// Stand-in for the host platform's metadata: one property of an entity or entry type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    boolean isDbIgnore();
}
