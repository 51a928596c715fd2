/* Stand-in for the host platform (kd.bos): logs that write to standard error. */
package kd.bos.logging;

/**
 * Prints every message to standard error, with no level filtering or configuration.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO  " + name + " " + msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + " " + msg);
            }

            @Override
            public void error(Throwable e) {
                System.err.print("ERROR " + name + " ");
                e.printStackTrace();
            }
        };
    }
}
