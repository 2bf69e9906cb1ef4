// Stand-in for the host platform's list view class; host.HostView is the one view of every open form.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public abstract class ListView implements IListView {
}
