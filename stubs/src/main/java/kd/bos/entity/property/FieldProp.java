// Stand-in for the host platform: a simple field property registered on a runtime entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private String alias;
    private boolean dbIgnore;
    private LocaleString displayName;
    private boolean mustInput;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
