/* Replacement for the base library kd.occ.ocbase: a plain stand-in for the page's progress bar; it keeps the progress by trace id in the process and logs it. */
package kd.occ.ocbase.business.helper.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProgressbarHelper {
    private static final Log log = LogFactory.getLog(ProgressbarHelper.class);
    /** trace id -> progress: "completed/total" while running, then "done" or the error message */
    private static final Map<String, String> PROGRESS = new ConcurrentHashMap<>();

    /**
     * Ends the progress: an empty message means success.
     */
    public static void completeProgressBar(String traceId, String errorMsg) {
        PROGRESS.put(traceId, errorMsg == null || errorMsg.isEmpty() ? "done" : errorMsg);
        log.info("progress " + traceId + ": " + PROGRESS.get(traceId));
    }

    public static void executeProgressBar(int total, int completed, String traceId) {
        PROGRESS.put(traceId, completed + "/" + total);
        log.info("progress " + traceId + ": " + PROGRESS.get(traceId));
    }

    /**
     * @return the progress kept for the trace id, null when none
     */
    public static String getProgress(String traceId) {
        return PROGRESS.get(traceId);
    }
}
