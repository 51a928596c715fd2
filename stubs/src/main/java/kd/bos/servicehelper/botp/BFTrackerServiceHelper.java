/* Stand-in for the host platform (kd.bos): the push-down tracker; finds the rows whose srcbillid/srcbillentryid point at the given rows. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

public class BFTrackerServiceHelper {

    /**
     * Ignores entity and option, scanning every stored entity with this entry key; the platform
     * tracks rows from the given source entity.
     */
    public static List<BFRow> loadTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, Object option) {
        List<Long> billIdList = Arrays.asList(billIds);
        List<Long> entryIdList = Arrays.asList(entryIds);
        List<BFRow> rows = new ArrayList<>();
        for (String target : DataStore.entities()) {
            for (DynamicObject bill : DataStore.all(target)) {
                if (!bill.containsProperty(entryKey)) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    if (billIdList.contains(row.getLong("srcbillid")) && entryIdList.contains(row.getLong("srcbillentryid"))) {
                        rows.add(new BFRow(new BFRowId(bill.getLong("id"), row.getLong("id"))));
                    }
                }
            }
        }
        return rows;
    }
}
