/* Replacement for the base library kd.occ.ocbase: the bill type parameters (ocdbd_billtypeparam). */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeParameterHelper {

    /**
     * @param entity     单据实体
     * @param billTypeId 单据类型
     * @return 单据类型参数，没有时 null
     */
    public static DynamicObject getBillTypeParameterByConstants(String entity, long billTypeId) {
        QFilter filter = new QFilter("entity", "=", entity).and("billtype", "=", billTypeId);
        DynamicObject[] params = BusinessDataServiceHelper.load("ocdbd_billtypeparam", "id", filter.toArray());
        return params.length == 0 ? null : params[0];
    }
}
