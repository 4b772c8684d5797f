// Stand-in for the host platform: resource strings (kd.bos.dataentity.resource); the given text is the only language.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String module, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
