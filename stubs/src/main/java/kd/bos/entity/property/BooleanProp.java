// Stand-in for the host platform: a check-box field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
