/*
 * 替身(stand-in): kd.bos.logging 不由任何仓库提供, 这里只写本项目调用的成员, 由 LogFactory 转交给 java.util.logging.
 */
package kd.bos.logging;

/**
 * 日志接口
 */
public interface Log {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable throwable);
}
