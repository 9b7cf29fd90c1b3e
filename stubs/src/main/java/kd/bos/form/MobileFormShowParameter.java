// Stand-in for the host platform (kd.bos): show parameters of a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
