/* Replacement for the base library kd.occ.ocbase: reading an operation result. */
package kd.occ.ocbase.common.util;

import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {

    /**
     * @return 结果中的全部提示信息，换行连接
     */
    public static String getErrorInfoMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (OperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (StringUtils.isEmpty(info.getMessage())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(info.getMessage());
        }
        return sb.toString();
    }
}
