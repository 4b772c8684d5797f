// Stand-in for the host platform: a text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
