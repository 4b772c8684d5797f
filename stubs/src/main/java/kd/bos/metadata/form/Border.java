// Stand-in for the host platform: the border of a control's style, one size per side.
package kd.bos.metadata.form;

public class Border extends Sides {
}
