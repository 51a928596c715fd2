/* Replacement for the base library kd.occ.ocbase: progress of a long running batch operation. */
package kd.occ.ocbase.business.helper.common;

public class ProgressbarHelper {

    public static void completeProgressBar(String traceId, String errorMsg) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }

    public static void executeProgressBar(int total, int completed, String traceId) {
        throw new UnsupportedOperationException("sale order batch edit and fix data");
    }
}
