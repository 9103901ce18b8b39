// Stand-in of the Kingdee platform (kd.bos): a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();
}
