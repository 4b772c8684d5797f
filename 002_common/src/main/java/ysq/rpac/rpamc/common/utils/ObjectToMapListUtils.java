package ysq.rpac.rpamc.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Turns an untyped list value (for example a user's "entryentity") into a typed list.
 */
public class ObjectToMapListUtils {

    private ObjectToMapListUtils() {
    }

    /**
     * Elements of a collection or array that are instances of clazz, in order; anything else
     * gives an empty list.
     */
    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        Collection<?> items = null;
        if (obj instanceof Collection) {
            items = (Collection<?>) obj;
        } else if (obj instanceof Object[]) {
            // Primitive arrays are not Object[], so they give an empty list.
            items = Arrays.asList((Object[]) obj);
        }
        if (items == null) {
            return result;
        }
        for (Object item : items) {
            // Null elements fail isInstance, so the result never holds null.
            if (clazz.isInstance(item)) {
                result.add(clazz.cast(item));
            }
        }
        return result;
    }
}
