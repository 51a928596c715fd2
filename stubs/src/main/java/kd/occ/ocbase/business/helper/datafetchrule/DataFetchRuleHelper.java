/* Replacement for the base library kd.occ.ocbase: records of orders whose data fetch failed. */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.util.List;

public class DataFetchRuleHelper {

    public static void batchSaveExceptionOrder(List<Long> orderIdList) {
        throw new UnsupportedOperationException("sale order submit, audit and delete");
    }
}
