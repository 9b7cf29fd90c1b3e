// Stand-in for the host platform (kd.bos): a logger writing warnings and errors to stderr (all levels with -Dkd.log=debug).
package kd.bos.logging;

public class Log {
    private static final boolean DEBUG = "debug".equals(System.getProperty("kd.log"));
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, boolean always, Object... parts) {
        if (!always && !DEBUG) {
            return;
        }
        StringBuilder sb = new StringBuilder("[").append(level).append("] ").append(name).append(':');
        Throwable t = null;
        for (Object part : parts) {
            if (part instanceof Throwable) {
                t = (Throwable) part;
                sb.append(' ').append(t);
            } else {
                sb.append(' ').append(part);
            }
        }
        System.err.println(sb);
        if (t != null && DEBUG) {
            t.printStackTrace();
        }
    }

    public void info(String msg) {
        write("INFO", false, msg);
    }

    public void info(String msg, Object arg) {
        write("INFO", false, msg, arg);
    }

    public void info(String msg, String arg1, String arg2) {
        write("INFO", false, msg, arg1, arg2);
    }

    public void warn(String msg) {
        write("WARN", true, msg);
    }

    public void warn(String msg, String arg) {
        write("WARN", true, msg, arg);
    }

    public void error(Object msg) {
        write("ERROR", true, msg);
    }

    public void error(String msg, Object arg) {
        write("ERROR", true, msg, arg);
    }
}
