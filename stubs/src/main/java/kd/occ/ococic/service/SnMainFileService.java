/* Replacement for the inventory centre (ococic): its serial number service, deleting the serial numbers (ococic_snmainfile) of given bills. */
package kd.occ.ococic.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SnMainFileService {

    public void deleteSnMainFile(List<Long> billIds, String billEntity) {
        DeleteServiceHelper.delete("ococic_snmainfile", new QFilter("billentity", "=", billEntity).and("billid", "in", billIds).toArray());
    }
}
