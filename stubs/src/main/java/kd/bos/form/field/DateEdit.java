// Stand-in for the host platform: the edit control of a date field; a blank value set on it is
// kept as no date (null).
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
