/* Stand-in for the host platform (kd.bos): starts a transaction over the store. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
