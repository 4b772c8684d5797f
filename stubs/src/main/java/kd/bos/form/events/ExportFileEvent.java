// Stand-in for the host platform: an exported workbook file, after it is written.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ExportFileEvent extends EventObject {
    private final File file;
    private final Map<String, Object> customHeaderMap = new HashMap<>();

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public Map<String, Object> getCustomHeaderMap() {
        return customHeaderMap;
    }
}
