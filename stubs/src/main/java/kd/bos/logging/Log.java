// Stand-in for the host platform: logger (kd.bos.logging), written to java.util.logging (level from the setting rpamc.log.level, WARNING by default).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final String name;
    private final Logger logger;

    public Log(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
        this.logger.setLevel(Level.parse(System.getProperty("rpamc.log.level", "WARNING")));
    }

    public void debug(Object msg) {
        write(Level.FINE, msg);
    }

    public void debug(String fmt, Object... args) {
        write(Level.FINE, fmt, args);
    }

    public void debug(String msg, Throwable t) {
        write(Level.FINE, msg, t);
    }

    public void info(Object msg) {
        write(Level.INFO, msg);
    }

    public void info(String fmt, Object... args) {
        write(Level.INFO, fmt, args);
    }

    public void info(String msg, Throwable t) {
        write(Level.INFO, msg, t);
    }

    public void warn(Object msg) {
        write(Level.WARNING, msg);
    }

    public void warn(String fmt, Object... args) {
        write(Level.WARNING, fmt, args);
    }

    public void warn(String msg, Throwable t) {
        write(Level.WARNING, msg, t);
    }

    public void error(Object msg) {
        write(Level.SEVERE, msg);
    }

    public void error(String fmt, Object... args) {
        write(Level.SEVERE, fmt, args);
    }

    public void error(String msg, Throwable t) {
        write(Level.SEVERE, msg, t);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    private void write(Level level, Object msg) {
        if (!logger.isLoggable(level)) {
            return;
        }
        if (msg instanceof Throwable) {
            Throwable t = (Throwable) msg;
            logger.logp(level, name, null, String.valueOf(t), t);
        } else {
            logger.logp(level, name, null, String.valueOf(msg));
        }
    }

    private void write(Level level, String msg, Throwable t) {
        if (logger.isLoggable(level)) {
            logger.logp(level, name, null, String.valueOf(msg), t);
        }
    }

    private void write(Level level, String fmt, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        if (args == null || args.length == 0) {
            logger.logp(level, name, null, String.valueOf(fmt));
            return;
        }
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(fmt);
        int used = 0;
        int from = 0;
        int at;
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Object last = args[args.length - 1];
        if (used < args.length && last instanceof Throwable) {
            logger.logp(level, name, null, sb.toString(), (Throwable) last);
        } else {
            logger.logp(level, name, null, sb.toString());
        }
    }
}
