/* Stand-in for the host platform (kd.bos): deletes bills from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", filters)) {
            count += DataStore.delete(entity, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
