// Stand-in of the Kingdee platform (kd.bos): loggers writing to stderr (set -Dkd.log=off to silence info).
package kd.bos.logging;

public final class LogFactory {

    private static final boolean INFO = !"off".equals(System.getProperty("kd.log"));

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String format, Object... args) {
            String msg = format == null ? "null" : format;
            for (Object arg : args) {
                int at = msg.indexOf("{}");
                if (at < 0) {
                    break;
                }
                msg = msg.substring(0, at) + arg + msg.substring(at + 2);
            }
            System.err.println("[" + level + "] " + name + ": " + msg);
            if (args.length > 0 && args[args.length - 1] instanceof Throwable && "ERROR".equals(level)) {
                System.err.println("    " + args[args.length - 1]);
            }
        }

        public void info(String msg) {
            if (INFO) {
                print("INFO", msg);
            }
        }

        public void info(String format, Object... args) {
            if (INFO) {
                print("INFO", format, args);
            }
        }

        public void warn(String msg) {
            print("WARN", msg);
        }

        public void warn(String format, Object... args) {
            print("WARN", format, args);
        }

        public void error(String msg) {
            print("ERROR", msg);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg + " " + t);
        }

        public void error(Throwable t) {
            print("ERROR", String.valueOf(t));
        }

        public void error(String format, Object... args) {
            print("ERROR", format, args);
        }

        /**
         * Debug messages are dropped here whatever the settings, and isDebugEnabled always answers
         * false, while the platform's logger writes them when its configured level allows.
         */
        public void debug(String msg) {
        }

        public void debug(String format, Object... args) {
        }

        public boolean isInfoEnabled() {
            return INFO;
        }

        public boolean isErrorEnabled() {
            return true;
        }

        public boolean isDebugEnabled() {
            return false;
        }
    }
}
