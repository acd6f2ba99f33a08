// Stand-in of the platform's TXHandle: a transaction scope; the stand-in database commits each statement.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
        TX.end(this);
    }
}
