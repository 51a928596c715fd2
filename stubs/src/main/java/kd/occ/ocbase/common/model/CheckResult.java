/* Replacement for the base library kd.occ.ocbase: the result of a check (success or a message). */
package kd.occ.ocbase.common.model;

public class CheckResult {

    private final boolean success;
    private final String msg;

    private CheckResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public static CheckResult returnTrue() {
        return new CheckResult(true, null);
    }

    /**
     * @param msg  提示信息，有参数时按 String.format 格式化
     * @param args 参数
     */
    public static CheckResult returnFalse(String msg, Object... args) {
        return new CheckResult(false, (args == null || args.length == 0) ? msg : String.format(msg, args));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
