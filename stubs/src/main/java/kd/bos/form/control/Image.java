// Stand-in for the host platform (kd.bos): an image control showing a picture by url.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        putState("url", url);
    }
}
