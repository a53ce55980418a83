// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void debug(String format, Object... args);
}
