/* Stand-in for the host platform (kd.bos): the result of an operation: success ids and messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorOrValidateInfo.add(errorInfo);
        success = false;
    }

    public void mergeOperateResult(OperationResult other) {
        successPkIds.addAll(other.getSuccessPkIds());
        allErrorOrValidateInfo.addAll(other.getAllErrorOrValidateInfo());
        success = success && other.isSuccess();
    }

    /**
     * Whether a page shows the messages; there is no page here.
     */
    public void setShowMessage(boolean showMessage) {
    }
}
