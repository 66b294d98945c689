/*
 * Host platform stand-in (kd.bos): the bills of an operation whose transaction was rolled back.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {

    /** The bills, as a field too. */
    public final DynamicObject[] dataEntitys;

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
        this.dataEntitys = dataEntities;
    }
}
