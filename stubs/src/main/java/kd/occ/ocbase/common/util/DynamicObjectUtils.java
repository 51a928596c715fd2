/* Replacement for the base library kd.occ.ocbase: null-safe reading and writing of data objects. */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;

public class DynamicObjectUtils {

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] dynObjs) {
        return dynObjs == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(dynObjs));
    }

    public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] datas) {
        return new ArrayList<>(Arrays.asList(convertArrays(datas)));
    }

    public static DynamicObject[] convertArrays(ExtendedDataEntity[] datas) {
        if (datas == null) {
            return new DynamicObject[0];
        }
        DynamicObject[] dynObjs = new DynamicObject[datas.length];
        for (int i = 0; i < datas.length; i++) {
            dynObjs[i] = datas[i].getDataEntity();
        }
        return dynObjs;
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObjectCollection(key);
    }

    /**
     * @return 数据包主键，为空时 0
     */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : Convert.toLong(obj.getPkValue());
    }

    /**
     * @return 属性引用的数据主键（属性为数值时取该值），为空时 0
     */
    public static long getPkValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            return getPkValue((DynamicObject) value);
        }
        return Convert.toLong(value);
    }

    public static long getDynamicObjectLPkValue(DynamicObject obj, String prop) {
        return getPkValue(obj, prop);
    }

    /**
     * 按主键设置引用属性，主键为 0 时清空
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String prop, long id) {
        if (id == 0) {
            obj.set(prop, null);
            return;
        }
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(prop));
        ref.set("id", id);
        obj.set(prop, ref);
    }

    /**
     * @return 属性引用的数据主键（属性为普通值时取该值），为空时 null
     */
    public static Object getPkId(DynamicObject obj, String prop) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(prop);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * @return 属性引用的数据主键字符串，为空时 ""
     */
    public static String getStrPkValue(DynamicObject obj, String prop) {
        Object pk = getPkId(obj, prop);
        return pk == null ? "" : pk.toString();
    }

    public static String getString(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getString(prop);
    }

    public static long getLong(DynamicObject obj, String prop) {
        return obj == null ? 0L : obj.getLong(prop);
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String prop) {
        return obj == null ? BigDecimal.ZERO : obj.getBigDecimal(prop);
    }

    public static Date getDate(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getDate(prop);
    }

    public static boolean getBoolean(DynamicObject obj, String prop) {
        return obj != null && obj.getBoolean(prop);
    }
}
