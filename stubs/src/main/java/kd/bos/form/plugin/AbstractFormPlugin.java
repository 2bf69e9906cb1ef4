// Stand-in for the host platform's form plugin base: access to view, model and page cache, listener registration, no-op events.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;

public abstract class AbstractFormPlugin {
    private IFormView view;
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> itemClickKeys = new HashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * Only records the keys for the host to check through listensToClick; the platform instead
     * adds the plugin as click listener to each named control.
     */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(java.util.Arrays.asList(keys));
    }

    /**
     * Which toolbar is named is not kept apart: any key makes listensToItemClick true, while the
     * platform listens only on the named toolbars.
     */
    public void addItemClickListeners(String... toolbarKeys) {
        itemClickKeys.addAll(java.util.Arrays.asList(toolbarKeys));
    }

    /** Whether this plugin registered an item-click listener on a toolbar (the host delivers toolbar item clicks only then). */
    public boolean listensToItemClick() {
        return !itemClickKeys.isEmpty();
    }

    /** Whether this plugin registered a click listener for the key (the host delivers clicks only then). */
    public boolean listensToClick(String key) {
        return clickKeys.contains(key);
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void pageRelease(EventObject e) {
    }
}
