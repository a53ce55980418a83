// Stand-in for the host platform's log factory: warnings and errors go to standard error, info and
// debug only with -Dkd.log=debug; "{}" placeholders are filled in order.
package kd.bos.logging;

public class LogFactory {
    private static final boolean DEBUG = "debug".equals(System.getProperty("kd.log"));

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                if (DEBUG) {
                    print("INFO", format, args);
                }
            }

            @Override
            public void warn(String format, Object... args) {
                print("WARN", format, args);
            }

            @Override
            public void error(String msg) {
                print("ERROR", msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                // Only the throwable's toString is printed, with no stack trace, unlike the
                // platform logger, which records the stack.
                print("ERROR", msg + " " + t);
            }

            @Override
            public void debug(String format, Object... args) {
                info(format, args);
            }

            private void print(String level, String format, Object... args) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + sb.append(format.substring(from)));
            }
        };
    }
}
