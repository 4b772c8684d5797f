// Stand-in for the host platform: the metadata of a field; keeps what is set on it.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Field {
    private String id;
    private String key;
    private boolean mustInput;
    private Map<String, Object> customProperties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    /** The editor of the field as the client gets it: its type and what is set so far. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", getClass().getSimpleName().toLowerCase());
        editor.put("id", id);
        editor.put("key", key);
        editor.put("mustinput", mustInput);
        return editor;
    }
}
