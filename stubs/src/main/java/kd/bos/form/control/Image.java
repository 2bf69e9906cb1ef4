// Stand-in for the host platform's image control; the url set is recorded on the view.
package kd.bos.form.control;

import host.HostView;

public class Image extends Control {
    public void setUrl(String url) {
        ((HostView) getView()).recordValue("urls", getKey(), url);
    }
}
