// Stand-in for the host platform: what a validator validates.
package kd.bos.entity.validate;

import kd.bos.entity.EntityMetadataCache;

public class ValidateContext {
    private final String entityKey;

    public ValidateContext(String entityKey) {
        this.entityKey = entityKey;
    }

    public Object getSubEntityType() {
        return EntityMetadataCache.getDataEntityType(entityKey);
    }
}
