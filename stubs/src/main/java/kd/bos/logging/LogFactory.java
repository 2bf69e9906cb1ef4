// Stand-in for the host platform's log factory: writes to standard error through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message, Object... args) {
                // Args fill java.util.logging {0}-style placeholders; a {} placeholder stays as
                // written.
                logger.log(Level.INFO, message, args);
            }

            public void warn(String message, Object... args) {
                logger.log(Level.WARNING, message, args);
            }

            public void error(String message, Object... args) {
                logger.log(Level.SEVERE, message, args);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }
}
