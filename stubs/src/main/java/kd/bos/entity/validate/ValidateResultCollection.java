/* Stand-in for the host platform (kd.bos): the results of every validator of one operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void addResult(ValidateResult result) {
        results.add(result);
    }

    public List<OperateInfo> getAllErrorInfo() {
        List<OperateInfo> infos = new ArrayList<>();
        for (ValidateResult result : results) {
            infos.addAll(result.getAllErrorInfo());
        }
        return infos;
    }

    /**
     * @return the number of errors and fatal errors
     */
    public int errorSize() {
        return (int) getAllErrorInfo().stream().filter(info -> info.getLevel() != ErrorLevel.Warning).count();
    }
}
