// Stand-in for the host platform's business log: written to the log.
package kd.bos.logging;

public class BizLog {
    private static final Log LOG = LogFactory.getLog(BizLog.class);

    public static void log(String message) {
        LOG.info(message);
    }
}
