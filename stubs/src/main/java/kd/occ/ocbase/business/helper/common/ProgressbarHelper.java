/* Replacement for the base library kd.occ.ocbase: a plain stand-in for the page's progress bar; it logs the progress by trace id. */
package kd.occ.ocbase.business.helper.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProgressbarHelper {
    private static final Log log = LogFactory.getLog(ProgressbarHelper.class);

    /**
     * Ends the progress: an empty message means success.
     */
    public static void completeProgressBar(String traceId, String errorMsg) {
        log.info("progress " + traceId + ": " + (errorMsg == null || errorMsg.isEmpty() ? "done" : errorMsg));
    }

    public static void executeProgressBar(int total, int completed, String traceId) {
        log.info("progress " + traceId + ": " + completed + "/" + total);
    }
}
