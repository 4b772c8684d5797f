// Stand-in for the host platform: the metadata of an attachment field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class AttachmentField extends Field {
    private String extendName;

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("extendname", extendName);
        return editor;
    }
}
