/* Replacement for the base library kd.occ.ocbase: the customer parameters of each sales org (ocdbd_customerparams). */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;

public class CustomerParamsUtil {

    /**
     * 超可销量提交交易时的控制类型，未设置为不控制
     */
    public static Map<Long, ControlType> getAllotControlType(Set<Long> saleOrgIds) {
        Map<Long, DynamicObject> paramMap = loadParams(saleOrgIds);
        Map<Long, ControlType> result = new HashMap<>(saleOrgIds.size());
        for (Long saleOrgId : saleOrgIds) {
            String value = DynamicObjectUtils.getString(paramMap.get(Convert.toLong(saleOrgId)), "allotcontroltype");
            result.put(saleOrgId, StringUtils.isEmpty(value) ? ControlType.NO_CONTROL : ControlType.valueOf(value));
        }
        return result;
    }

    /**
     * 即时库存不足时提交交易的控制类型，未设置为不控制
     */
    public static Map<Long, InventoryMatchType> getInventoryMatch(Set<Long> saleOrgIds) {
        Map<Long, DynamicObject> paramMap = loadParams(saleOrgIds);
        Map<Long, InventoryMatchType> result = new HashMap<>(saleOrgIds.size());
        for (Long saleOrgId : saleOrgIds) {
            String value = DynamicObjectUtils.getString(paramMap.get(Convert.toLong(saleOrgId)), "inventorymatch");
            result.put(saleOrgId, StringUtils.isEmpty(value) ? InventoryMatchType.NOCONTROL : InventoryMatchType.valueOf(value));
        }
        return result;
    }

    /**
     * 下单时间分录（operation、begintimemillis、endtimemillis），没有时为空列表
     */
    public static Map<Object, List<DynamicObject>> getParamTimeEntityMap(Set<Object> saleOrgIds) {
        Map<Long, DynamicObject> paramMap = loadParams(saleOrgIds);
        Map<Object, List<DynamicObject>> result = new HashMap<>(saleOrgIds.size());
        for (Object saleOrgId : saleOrgIds) {
            DynamicObject param = paramMap.get(Convert.toLong(saleOrgId));
            result.put(saleOrgId, param == null ? new ArrayList<>(0) : new ArrayList<>(param.getDynamicObjectCollection("timeentity")));
        }
        return result;
    }

    /** 销售中心是否校验下单时间 */
    public static Map<Object, Boolean> isByOcbsoc(Set<Object> saleOrgIds) {
        return getBooleanMap(saleOrgIds, "byocbsoc");
    }

    /** 商城是否校验下单时间 */
    public static Map<Object, Boolean> isByOcbmall(Set<Object> saleOrgIds) {
        return getBooleanMap(saleOrgIds, "byocbmall");
    }

    private static Map<Object, Boolean> getBooleanMap(Set<Object> saleOrgIds, String key) {
        Map<Long, DynamicObject> paramMap = loadParams(saleOrgIds);
        Map<Object, Boolean> result = new HashMap<>(saleOrgIds.size());
        for (Object saleOrgId : saleOrgIds) {
            result.put(saleOrgId, DynamicObjectUtils.getBoolean(paramMap.get(Convert.toLong(saleOrgId)), key));
        }
        return result;
    }

    /**
     * @return 销售组织ID -> 客户化参数
     */
    private static Map<Long, DynamicObject> loadParams(Set<?> saleOrgIds) {
        List<Long> idList = saleOrgIds.stream().map(Convert::toLong).collect(Collectors.toList());
        DynamicObject[] params = BusinessDataServiceHelper.load("ocdbd_customerparams", "id",
                new QFilter("saleorg", "in", idList).toArray());
        Map<Long, DynamicObject> paramMap = new HashMap<>(idList.size());
        for (DynamicObject param : params) {
            paramMap.putIfAbsent(DynamicObjectUtils.getPkValue(param, "saleorg"), param);
        }
        return paramMap;
    }
}
