// Stand-in of the platform's TXHandle: a transaction scope; the stand-in database commits each statement.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
