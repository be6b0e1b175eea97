// Stand-in for the host platform's transaction handle: nothing is rolled back in memory.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            System.err.println("transaction " + name + " marked for rollback");
        }
    }
}
