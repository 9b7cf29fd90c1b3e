// Stand-in for the host platform (kd.bos): an image control showing a picture by url.
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        putState("url", url);
    }
}
