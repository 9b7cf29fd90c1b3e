// Stand-in for the host platform (kd.bos): the view of an open form.
package kd.bos.form;

public interface IFormView {

    <T> T getControl(String key);
}
