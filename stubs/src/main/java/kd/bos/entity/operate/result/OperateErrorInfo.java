/* Stand-in for the host platform (kd.bos): an error that an operation or a plug-in reports. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        super(errorCode, level, pkValue, null);
    }
}
