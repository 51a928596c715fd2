/* Stand-in for the host platform (kd.bos): a row found by the push-down tracker. */
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
