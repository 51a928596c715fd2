/* Stand-in for the host platform (kd.bos): gives ids from the store's sequence to bills and rows without one. */
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.DataStore;
import kd.bos.entity.BillEntityType;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    public void autoSetPrimaryKey(DynamicObject[] dataEntities, BillEntityType type) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.assignIds(dataEntity);
        }
    }
}
