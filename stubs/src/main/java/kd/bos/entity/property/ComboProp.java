// Stand-in for the host platform: a combo field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
