// Stand-in for the host platform's log factory: logs through java.util.logging, {} places filled.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            private void log(Level level, String msg, Object[] args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                StringBuilder text = new StringBuilder();
                int arg = 0;
                for (int i = 0; i < msg.length(); i++) {
                    if (msg.startsWith("{}", i) && arg < args.length && args[arg] != thrown) {
                        text.append(args[arg++]);
                        i++;
                    } else {
                        text.append(msg.charAt(i));
                    }
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
