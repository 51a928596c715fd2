/* Replacement for the base library kd.occ.ocbase: one price fetch request (item, unit, group). */
package kd.occ.ocbase.common.constants;

public class PriceFetchParam {

    private long itemId;
    private long unitId;
    /** 分组号，大于0时参与唯一键 */
    private int groupNo;

    public PriceFetchParam(long itemId, long unitId) {
        this.itemId = itemId;
        this.unitId = unitId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }

    /**
     * @return 商品_单位[_分组号]
     */
    public String getParamUniKey() {
        String key = itemId + "_" + unitId;
        return groupNo > 0 ? key + "_" + groupNo : key;
    }
}
