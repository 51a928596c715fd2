/* Stand-in for the host platform (kd.bos): the arguments of the event that follows a failed transaction. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {
    private final DynamicObject[] dataEntitys;

    public RollbackOperationArgs(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
