/*
 * Host platform stand-in (kd.bos): one message of an operation about one bill.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();
}
