// Stand-in for the host platform: the metadata of an integer field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class IntegerField extends Field {
    private String dataScope;

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("datascope", dataScope);
        return editor;
    }
}
