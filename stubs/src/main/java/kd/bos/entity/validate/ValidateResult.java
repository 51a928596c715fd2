/* Stand-in for the host platform (kd.bos): the messages one validator gave. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResult {
    private final List<OperateInfo> allErrorInfo = new ArrayList<>();
    /** the bill each message is about */
    private final Map<OperateInfo, ExtendedDataEntity> owners = new IdentityHashMap<>();

    public List<OperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(ExtendedDataEntity data, OperateInfo info) {
        allErrorInfo.add(info);
        owners.put(info, data);
    }

    public ExtendedDataEntity getOwner(OperateInfo info) {
        return owners.get(info);
    }
}
