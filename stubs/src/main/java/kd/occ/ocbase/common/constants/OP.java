/* Replacement for the base library kd.occ.ocbase: display names of the operation keys. */
package kd.occ.ocbase.common.constants;

public class OP {

    /**
     * @param opKey 操作编码
     * @return 操作名称；未知的操作返回编码本身
     */
    public static String getName(String opKey) {
        switch (opKey) {
            case "save":
                return "保存";
            case "submit":
                return "提交";
            default:
                return opKey;
        }
    }
}
