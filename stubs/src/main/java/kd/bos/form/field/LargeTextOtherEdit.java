// Stand-in for the host platform: the edit control of a large text field kept in a tag field.
package kd.bos.form.field;

public class LargeTextOtherEdit extends TextEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
