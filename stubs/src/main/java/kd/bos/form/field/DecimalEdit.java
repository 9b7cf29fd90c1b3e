// Stand-in for the host platform (kd.bos): the edit of a number field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
