/* Stand-in for the host platform (kd.bos): one message of an operation about one bill. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;

    public OperateInfo(String errorCode, ErrorLevel level, Object pkValue, String message) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
