/* Stand-in for the host platform (kd.bos): resource strings, returned as written. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
