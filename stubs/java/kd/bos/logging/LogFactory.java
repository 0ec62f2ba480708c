/*
 * Stand-in for the host platform (kd.bos): loggers that write to standard error, {} taking the
 * arguments in turn.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return (format, args) -> {
            StringBuilder line = new StringBuilder(owner.getSimpleName()).append(": ");
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                line.append(format, from, at).append(arg);
                from = at + 2;
            }
            System.err.println(line.append(format.substring(from)));
        };
    }
}
