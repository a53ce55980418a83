// Stand-in for the host platform's text resources: returns the given text, formatted with its
// arguments ("{0}" texts by MessageFormat, "%s" texts by String.format).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
