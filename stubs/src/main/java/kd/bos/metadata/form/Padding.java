// Stand-in for the host platform: the padding of a control's style, one size per side.
package kd.bos.metadata.form;

public class Padding extends Sides {
}
