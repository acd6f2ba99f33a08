// Stand-in of the platform's FormView: an open form. Opening makes the model from the form's metadata,
// attaches the plug-ins it lists and fires getEntityType (a plug-in may give another type), loadCustomControlMetas,
// initialize, registerListener, afterCreateNewData (or afterLoadData when opened with a pk), beforeBindData,
// afterBindData; then the entry grids bind their rows (again on updateView). Each later user step or callback is a
// new request with new plug-in instances (newRequest). Messages, notifications, the
// pending confirm, the forms it opened and the data it returned are kept for the host to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class FormView implements IFormView {
    private static final Map<String, FormView> OPEN = new HashMap<>();
    private static int pages;
    /** Control types of the form metadata's "controls" (a full class name works too). */
    private static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        for (String c : new String[] {"kd.bos.form.control.Button", "kd.bos.form.control.Toolbar",
            "kd.bos.form.control.EntryGrid", "kd.bos.form.control.TreeView", "kd.bos.form.control.Search",
            "kd.bos.form.control.Control", "kd.bos.form.container.Tab", "kd.bos.form.field.BasedataEdit",
            "kd.bos.form.field.ComboEdit", "kd.bos.form.field.FieldEdit", "kd.bos.form.control.FilterGrid"}) {
            CONTROL_TYPES.put(c.substring(c.lastIndexOf('.') + 1).toLowerCase(), c);
        }
    }

    private final FormShowParameter parameter;
    private final FormView parent;
    private final JSONObject metadata;
    private AbstractFormDataModel model;
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private Object[] confirm;
    private Object returnData;
    private boolean returned;
    private boolean closed;

    private final IPageCache cache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        @Override
        public void remove(String key) {
            pageCache.remove(key);
        }
    };

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        MainEntityType type = Store.get().entity(parameter.getFormId());
        this.metadata = type == null ? null : type.getSource();
        this.model = type == null ? null : new AbstractFormDataModel(type);
    }

    /**
     * Opens a form as the user (or the parent form, with showForm) does. Custom parameters pass as if through
     * JSON. A form without metadata (another app's list or bill) opens bare: no model, no plug-ins.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String json = JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect);
        parameter.setCustomParams(JSON.parseObject(json));
        parameter.setPageId(parameter.getPageId() != null ? parameter.getPageId() : "page" + (++pages));
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        FormView view = new FormView(parameter, parent);
        OPEN.put(parameter.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
        }
        if (view.model != null) {
            view.start();
        }
        return view;
    }

    private void start() {
        makePlugins();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model = new AbstractFormDataModel(typeArgs.getNewEntityType());
        }
        LoadCustomControlMetasArgs metaArgs = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metaArgs));
        customControlMetas.addAll(metaArgs.getItems());
        makeControls();
        model.addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                fire(p -> p.propertyChanged(e));
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                fire(p -> p.afterAddRow(e));
            }

            @Override
            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                fire(p -> p.beforeDeleteRow(e));
            }
        });
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (parameter.getPkId() != null) {
            model.load(parameter.getPkId());
            fire(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        updateView();
    }

    /** The form's plug-ins, new instances of the classes the metadata and the show parameter list. */
    private void makePlugins() {
        plugins.clear();
        List<String> classes = new ArrayList<>();
        JSONArray listed = metadata.getJSONArray("plugins");
        for (int i = 0; listed != null && i < listed.size(); i++) {
            classes.add(listed.getString(i));
        }
        classes.addAll(parameter.getCustPlugins());
        for (String cls : classes) {
            IFormPlugin plugin = (IFormPlugin) Host.newInstance(cls);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /**
     * A new request (one user step, or a callback): as on the platform, the plug-ins are new instances that hear
     * initialize and registerListener before the event; what lasts is the model, the controls' state and the page cache.
     */
    public void newRequest() {
        if (model == null) {
            return;
        }
        controls.values().forEach(Control::clearListeners);
        makePlugins();
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** This request's plug-in of the class of the one named (a callback's), or that one when none is of its class. */
    private IFormPlugin plugin(IFormPlugin named) {
        for (IFormPlugin p : plugins) {
            if (p.getClass() == named.getClass()) {
                return p;
            }
        }
        return named;
    }

    /** Editors for the fields (base-data and combo ones of their kinds), a grid per entry, then the metadata's "controls" [{key, type}]. */
    private void makeControls() {
        MainEntityType type = model.getDataEntityType();
        for (EntityType t : type.getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                String kind = p instanceof BasedataProp ? "basedataedit" : p instanceof ComboProp ? "comboedit"
                    : p instanceof EntryProp ? "entrygrid" : p instanceof FieldProp ? "fieldedit" : null;
                if (kind != null) {
                    addControl(p.getName(), kind);
                }
            }
        }
        JSONArray list = metadata.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            addControl(list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("type"));
        }
    }

    private void addControl(String key, String kind) {
        String cls = kind == null ? CONTROL_TYPES.get("control")
            : kind.contains(".") ? kind : CONTROL_TYPES.get(kind.toLowerCase());
        if (cls == null) {
            throw new IllegalArgumentException("Unknown control type " + kind + " of " + key);
        }
        Control control = (Control) Host.newInstance(cls);
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    private void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return OPEN.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) cache : null;
    }

    @Override
    public void showForm(FormShowParameter child) {
        open(child, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returned = true;
    }

    /**
     * Closes the form; in a new request of the opener, its plug-in of the CloseCallBack's class hears closedCallBack
     * with the action id.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.remove(getPageId());
        if (parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getPlugin() != null) {
            IFormPlugin callBack = parameter.getCloseCallBack().getPlugin();
            if (parent != null) {
                parent.newRequest();
                callBack = parent.plugin(callBack);
            }
            callBack.closedCallBack(new ClosedCallBackEvent(parent != null ? parent : this,
                parameter.getCloseCallBack().getActionId(), returned ? returnData : null));
        }
    }

    /**
     * Runs an operation of the form: beforeDoOperation (a plug-in may cancel), the validators the metadata
     * lists for it, then the operation (delete deletes the record; save, submit, audit, unaudit or one with
     * "set" values writes it, then the operation's plug-ins run; "deleteentry" deletes the selected rows of its "entry";
     * others do nothing more), then afterDoOperation. Refusals are shown as messages.
     */
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = new OperationResult();
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setCancelled(true);
            return result;
        }
        MainEntityType type = model.getDataEntityType();
        JSONObject op = Host.operation(metadata, operateKey);
        // a key the metadata does not list is a plain operation (no validators)
        op = op != null ? op : new JSONObject();
        List<DynamicObject> data = Collections.singletonList(model.getDataEntity());
        result.getMessages().addAll(Host.validate(op, type, operateKey, data));
        String kind = op.getString("type") != null ? op.getString("type") : operateKey;
        if (result.isSuccess() && "deleteentry".equals(kind)) {
            String entry = op.getString("entry");
            model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
        } else if (result.isSuccess() && "delete".equals(kind)) {
            Store.get().deleteRows(type, new ArrayList<>(Collections.singletonList(data.get(0).getPkValue())));
        } else if (result.isSuccess() && (op.get("set") != null || Arrays.asList("save", "submit", "audit", "unaudit").contains(kind))) {
            Host.save(op, operateKey, data, result.getMessages());
            model.setDataChanged(false);
        }
        messages.addAll(result.getMessages());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /** The entry grids bind their rows again (their bind listeners hear it). */
    @Override
    public void updateView() {
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
    }

    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key)).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message, int milliseconds) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    /** The confirm waits for the host's answer (see answer); its text is kept with the messages. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        messages.add(message);
        confirm = new Object[] {message, listener, customValue};
    }

    @Override
    public void download(String url) {
        notifications.add("download " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    // ---------------------------------------------------------------- the host's side

    /** The user types a value in a field (row -1: a header field, or the entry's current row). */
    public void typeValue(String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), key, value, row);
        fire(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    /**
     * Answers the pending confirm in a new request: the plug-in of its listener's class (or, without one, every
     * plug-in) hears confirmCallBack.
     */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("No confirm is waiting on " + parameter.getFormId());
        }
        Object[] asked = confirm;
        confirm = null;
        newRequest();
        ConfirmCallBackListener listener = (ConfirmCallBackListener) asked[1];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener == null ? null : listener.getCallBackId(),
            result, (String) asked[2]);
        if (listener != null && listener.getPlugin() != null) {
            plugin(listener.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /** The text of the confirm waiting for an answer, or null. */
    public String getConfirm() {
        return confirm == null ? null : (String) confirm[0];
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    /** The forms this one opened, in order (closed ones too). */
    public List<FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The controls (and grid columns) the plug-ins added at run time (loadCustomControlMetas). */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Whether the plug-ins left the control visible (true unless set otherwise). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }
}
