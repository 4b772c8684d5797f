// Stand-in for the host platform: the metadata of a combo field.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
}
