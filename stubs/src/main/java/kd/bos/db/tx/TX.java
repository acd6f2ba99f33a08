// Stand-in of the platform's TX: opens transaction scopes and tells whether one is open; the end of the outermost
// runs the services an EC session registered in it.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.push(handle);
        return handle;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static boolean inTX() {
        return !OPEN.isEmpty();
    }

    static void end(TXHandle handle) {
        OPEN.remove(handle);
        if (OPEN.isEmpty()) {
            kd.bos.kdtx.sdk.session.ec.ECGlobalSession.transactionEnded();
        }
    }
}
