// Stand-in of the Kingdee platform (kd.bos): a piece of metadata, known by its name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
