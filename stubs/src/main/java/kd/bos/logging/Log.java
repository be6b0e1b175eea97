// Stand-in for the host platform's log: prints to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        print("INFO", message, null);
    }

    public void warn(String message) {
        print("WARN", message, null);
    }

    public void error(String message) {
        print("ERROR", message, null);
    }

    public void error(Throwable e) {
        print("ERROR", String.valueOf(e), e);
    }

    public void error(String message, Throwable e) {
        print("ERROR", message, e);
    }

    private void print(String level, String message, Throwable e) {
        System.err.println(level + " [" + Thread.currentThread().getName() + "] " + name + " - " + message);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
