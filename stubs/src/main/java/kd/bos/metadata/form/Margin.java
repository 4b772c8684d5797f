// Stand-in for the host platform: the margin of a control's style, one size per side.
package kd.bos.metadata.form;

public class Margin extends Sides {
}
