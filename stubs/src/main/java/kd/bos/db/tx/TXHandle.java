// Stand-in of the Kingdee platform (kd.bos): a transaction handle; a plain handle here (a rollback does not undo).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // nothing is undone here
    }

    @Override
    public void close() {
    }
}
