// Stand-in for the host platform: the metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class TextField extends Field {
    /** Length when none is set: 0, no limit. */
    public static final int DEFAULT_MAX_LENGTH = 0;

    private int maxLength = DEFAULT_MAX_LENGTH;
    private boolean password;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("maxlength", maxLength);
        editor.put("password", password);
        return editor;
    }
}
