/*
 * 替身(stand-in): kd.bos.logging 不由任何仓库提供, 这里只写本项目调用的成员, 转交给 java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 按名称取得日志
 */
public final class LogFactory {
    private LogFactory() {}

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String msg) {
                logger.severe(msg);
            }

            @Override
            public void error(String msg, Throwable throwable) {
                logger.log(Level.SEVERE, msg, throwable);
            }
        };
    }
}
