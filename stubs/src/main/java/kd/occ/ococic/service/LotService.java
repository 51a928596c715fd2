/* Replacement for the inventory centre (ococic): its lot service, deleting the lots (ococic_lot) of given bills. */
package kd.occ.ococic.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LotService {

    public void deleteLot(List<Long> billIds, String billEntity) {
        DeleteServiceHelper.delete("ococic_lot", new QFilter("billentity", "=", billEntity).and("billid", "in", billIds).toArray());
    }
}
