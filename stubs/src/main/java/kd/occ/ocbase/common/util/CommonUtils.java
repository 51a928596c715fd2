/* Replacement for the base library kd.occ.ocbase: common helpers (empty checks, operation results). */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class CommonUtils {

    /**
     * @return null、空字符串、空集合、空 Map 或空数组时为 true
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /**
     * @return 操作结果的全部提示信息，换行连接
     */
    public static String getErrDetail(OperationResult result) {
        return OperationResultUtil.getErrorInfoMsg(result);
    }

    /**
     * 把下游操作结果的提示信息并入当前操作结果，返回在下游结果中没有错误的数据包
     *
     * @param result      当前操作结果
     * @param otherResult 下游操作结果
     * @param dynObjList  数据包
     * @return 下游处理成功的数据包
     */
    public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult result, OperationResult otherResult, List<DynamicObject> dynObjList) {
        Set<Long> errorIdSet = new HashSet<>();
        for (OperateInfo info : otherResult.getAllErrorOrValidateInfo()) {
            if (info.getLevel() != ErrorLevel.Warning) {
                errorIdSet.add(Convert.toLong(info.getPkValue()));
            }
            if (info instanceof OperateErrorInfo) {
                result.addErrorInfo((OperateErrorInfo) info);
            } else {
                result.getAllErrorOrValidateInfo().add(info);
            }
        }
        List<DynamicObject> successList = new ArrayList<>(dynObjList.size());
        for (DynamicObject dynObj : dynObjList) {
            if (!errorIdSet.contains(DynamicObjectUtils.getPkValue(dynObj))) {
                successList.add(dynObj);
            }
        }
        return successList;
    }
}
