// Part of the platform stand-in: the host's form start: an open form and the user's steps on it (type a value, click, toolbar
// item, operation, F7, cell click, tree node click/check, search, answer a confirm, the child form the
// plug-ins opened, close), and what can be read back. Host.openForm gives one. Each step is a new request of the
// form: its plug-ins are new instances (FormView.newRequest).
package kd.bos.host;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class FormHost {
    private final FormView view;
    private ListShowParameter f7;
    private String f7Field;
    private int f7Row;

    public FormHost(FormView view) {
        this.view = view;
    }

    public FormView view() {
        return view;
    }

    public IDataModel model() {
        return view.getModel();
    }

    public <T extends Control> T control(String key) {
        T control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " on " + view.getFormShowParameter().getFormId());
        }
        return control;
    }

    // ---------------------------------------------------------------- steps

    /** Types a header value (or an entry value in the current row): beforeFieldPostBack, then the model's setValue. */
    public FormHost setValue(String field, Object value) {
        return setValue(field, value, -1);
    }

    /** Types a value in a row of an entry. */
    public FormHost setValue(String field, Object value, int row) {
        view.newRequest();
        view.typeValue(field, value, row);
        return this;
    }

    /** Adds a row to an entry; gives its index. */
    public int addRow(String entry) {
        view.newRequest();
        return model().createNewEntryRow(entry);
    }

    /** Clicks a button (or any control with click listeners). */
    public FormHost click(String key) {
        view.newRequest();
        control(key).click();
        return this;
    }

    /** Clicks a toolbar item; an item that is the key of one of the form's operations runs it afterwards. */
    public FormHost itemClick(String toolbar, String item) {
        view.newRequest();
        boolean isOperation = Host.operation(view.getModel().getDataEntityType().getSource(), item) != null;
        this.<Toolbar>control(toolbar).itemClick(item, isOperation ? item : null);
        if (isOperation) {
            view.invokeOperation(item);
        }
        return this;
    }

    /** Runs an operation of the form (beforeDoOperation, validators, the change, afterDoOperation). */
    public OperationResult operate(String operationKey) {
        view.newRequest();
        return view.invokeOperation(operationKey);
    }

    /**
     * Opens the F7 list of a base-data field (in a row of its entry, or -1): the plug-ins' beforeF7Select
     * prepare it. Gives the list's parameters, or null when a plug-in cancelled.
     */
    public ListShowParameter f7(String field, int row) {
        view.newRequest();
        BasedataEdit edit = control(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(((BasedataProp) model().getDataEntityType().findProperty(field)).getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model().getDataEntityType().findProperty(field), row, list);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        f7 = e.isCancel() ? null : list;
        f7Field = field;
        f7Row = row;
        return f7;
    }

    /** Picks a record of the open F7 list into its field; refuses one the list's filter leaves out. */
    public FormHost pick(Object pk) {
        if (f7 == null) {
            throw new IllegalStateException("No F7 list is open");
        }
        view.newRequest();
        QFilter filter = new QFilter("id", "=", pk);
        if (f7.getListFilterParameter().getFilter() != null) {
            filter.and(f7.getListFilterParameter().getFilter());
        }
        if (Query.load(f7.getBillFormId(), filter.toArray()).isEmpty()) {
            throw new IllegalArgumentException("Record " + pk + " is not in the F7 list of " + f7Field);
        }
        model().setValue(f7Field, pk, f7Row);
        f7 = null;
        return this;
    }

    /**
     * Opens the record a base-data field holds (its link in a row, or -1): the F7 detail listeners may cancel;
     * otherwise the record's own form opens in view status.
     */
    public FormHost viewDetail(String field, int row) {
        view.newRequest();
        BasedataEdit edit = control(field);
        Object pk = ((DynamicObject) getValue(field, row)).getPkValue();
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        for (Consumer<BeforeF7ViewDetailEvent> l : edit.getBeforeF7ViewDetailListeners()) {
            l.accept(e);
        }
        if (!e.isCancel()) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId(((BasedataProp) model().getDataEntityType().findProperty(field)).getBaseEntityId());
            show.setPkId(pk);
            show.setStatus(OperationStatus.VIEW);
            view.showForm(show);
        }
        return this;
    }

    /** Uploads files (paths on the local disk) through a button. */
    public FormHost upload(String button, String... files) {
        view.newRequest();
        this.<kd.bos.form.control.Button>control(button).upload((Object[]) files);
        return this;
    }

    public FormHost cellClick(String grid, String field, int row) {
        view.newRequest();
        this.<EntryGrid>control(grid).cellClick(field, row);
        return this;
    }

    /** Selects rows of an entry grid (as ticked by the user). */
    public FormHost selectRows(String grid, int... rows) {
        this.<EntryGrid>control(grid).selectRows(rows);
        return this;
    }

    public FormHost treeNodeClick(String tree, String nodeId) {
        view.newRequest();
        this.<TreeView>control(tree).treeNodeClick(parentOf(tree, nodeId), nodeId);
        return this;
    }

    public FormHost treeNodeDoubleClick(String tree, String nodeId) {
        view.newRequest();
        this.<TreeView>control(tree).treeNodeDoubleClick(parentOf(tree, nodeId), nodeId);
        return this;
    }

    public FormHost treeNodeCheck(String tree, String nodeId, boolean checked) {
        view.newRequest();
        this.<TreeView>control(tree).treeNodeCheck(parentOf(tree, nodeId), nodeId, checked);
        return this;
    }

    private String parentOf(String tree, String nodeId) {
        TreeNode node = this.<TreeView>control(tree).findNode(nodeId);
        return node == null ? null : node.getParentid();
    }

    /** Types the text in a search box and presses Enter. */
    public FormHost search(String key, String text) {
        view.newRequest();
        this.<Search>control(key).enter(text);
        return this;
    }

    /** Enters a condition (FilterCondition JSON) in a filter grid. */
    public FormHost filter(String grid, String conditionJson) {
        view.newRequest();
        this.<FilterGrid>control(grid).enter(conditionJson);
        return this;
    }

    /** Answers the confirm the plug-ins showed (OK is Yes). */
    public FormHost answer(MessageBoxResult result) {
        view.answer(result);
        return this;
    }

    /** The last form the plug-ins opened (showForm) and that is still open. */
    public FormHost child() {
        List<FormView> children = view.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isClosed()) {
                return new FormHost(children.get(i));
            }
        }
        throw new IllegalStateException("No open child form of " + view.getFormShowParameter().getFormId());
    }

    /** Opens a form from this one, as an opener's showForm does (custom params, a CloseCallBack); gives the new form. */
    public FormHost open(FormShowParameter parameter) {
        view.showForm(parameter);
        return child();
    }

    /** Returns data to the parent (as the form's OK does), for bare forms (lists, other apps' forms). */
    public FormHost returnData(Object data) {
        view.returnDataToParent(data);
        return this;
    }

    public FormHost close() {
        view.close();
        return this;
    }

    // ---------------------------------------------------------------- reading back

    public Object getValue(String field) {
        return model().getValue(field);
    }

    public Object getValue(String field, int row) {
        return model().getValue(field, row);
    }

    public DynamicObjectCollection entry(String entry) {
        return model().getEntryEntity(entry);
    }

    public List<String> messages() {
        return view.getMessages();
    }

    public List<String> notifications() {
        return view.getNotifications();
    }

    /** The text of the confirm waiting for an answer, or null. */
    public String confirm() {
        return view.getConfirm();
    }

    /** What the form returned to its parent (returnDataToParent), or null. */
    public Object returnData() {
        return view.getReturnData();
    }

    public boolean isClosed() {
        return view.isClosed();
    }

    public boolean isVisible(String key) {
        return view.isVisible(key);
    }

    public boolean isEnabled(String key) {
        return view.isEnabled(key);
    }

    /** Whether the plug-ins left the field of that entry row editable. */
    public boolean isEnabled(String key, int row) {
        return view.isEnabled(key + "#" + row);
    }

    /** A page cache value the plug-ins kept. */
    public String cache(String key) {
        return view.getPageCache().get(key);
    }
}
