/* Replacement for the base library kd.occ.ocbase: display names of the operation keys. */
package kd.occ.ocbase.common.constants;

public class OP {

    /**
     * @param opKey 操作编码
     * @return 操作名称；未知的操作返回编码本身
     */
    public static String getName(String opKey) {
        if (opKey == null) {
            return null;
        }
        switch (opKey) {
            case "save":
                return "保存";
            case "submit":
                return "提交";
            case "unsubmit":
                return "撤销";
            case "audit":
                return "审核";
            case "unaudit":
                return "反审核";
            case "delete":
                return "删除";
            default:
                return opKey;
        }
    }
}
