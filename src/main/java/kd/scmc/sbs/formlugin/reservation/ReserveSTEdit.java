/*
 * Plugin for the edit form of a reservation scheme. It opens a modal field-tree picker so the user
 * can choose fields from the chosen requirement bill or from the inventory balance entity, and it
 * writes each pick into header fields or into the "stockmatchentry" and "stocksortentity" entries.
 * Each picker is opened with a close callback whose action id is the key of the clicked control,
 * and closedCallBack routes on that same key to store the result. The selected "requirebill" is
 * the shared state: several pickers and the requirement filter grid depend on it, and changing it
 * clears what was derived from it. Filter-grid conditions and both entries are kept as JSON
 * strings on the model: beforeSave writes them and beforeBindData reads them back.
 */
package kd.scmc.sbs.formlugin.reservation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scmc.sbs.business.common.colsAssist.DefaultSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.MetaHelper;
import kd.scmc.sbs.business.common.colsAssist.NoLowerAttrStategy;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;
import kd.scmc.sbs.common.pagemodel.ImInvacc;
import kd.scmc.sbs.common.util.ColsTreeUtil;
import kd.scmc.sbs.common.util.F7Utils;
import kd.scmc.sbs.common.util.FormUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能说明：
 * 1、需求单据为null，则需求过滤框不设置过滤字段
 * 2、需求单据日期/库存组织、库存匹配、库存数排序等字段通过字段树选择
 * 
 */
public class ReserveSTEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Control keys of the two filter grids. The same keys are used to set grid columns, to restore
     * conditions and to read conditions when saving.
     */
    private static final String C_reservefilterinfo = "reservefilterinfo";
    private static final String C_stockfilterinfo = "stockfilterinfo";
    /**
     * This key is both a toolbar item key and a close-callback action id, so itemClick and
     * closedCallBack both route on it.
     */
    private static final String BT_addsortcols = "addsortcols";
    /**
     * Form id of the modal field-tree picker page opened by showSelectColsPage.
     */
    private static final String PAGE = "sbs_colstree_select";

    @Override
    public void registerListener(EventObject e) {
        // The click keys are handled in click and the "sortentrytool" items in itemClick. The F7
        // listeners on "requirebill" and "billsetting" route to beforeF7Select.
        super.registerListener(e);
        addClickListeners(new String[] { "requirestockorgname", "requirestockdatename", "invaccountname",
                "requirebillmatchname", "stocksortname", BT_addsortcols });
        addItemClickListeners(new String[] { "sortentrytool" });
        FormUtil.addF7Listener(this, "requirebill", "billsetting");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
        // Only the add-sort-columns toolbar item is handled here; other items fall through to
        // default.
        case BT_addsortcols:
            clickAddSortCols(evt, key);
            break;
        default:
            break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key is also passed on as the close-callback action id, so the callback knows
        // which field the pick belongs to.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
        case "requirestockorgname":
            clickStockOrg(evt, key);
            break;
        case "requirestockdatename":
            clickStockDate(evt, key);
            break;
        case "invaccountname":
            clickInvAccount(evt, key);
            break;
        case "requirebillmatchname":
            clickRequireBillMatch(evt, key);
            break;
        default:
            break;
        }
    }

    /**
     * 添加库存数排序字段
     * 
     * @param evt
     * @param key
     */
    private void clickAddSortCols(EventObject evt, String key) {
        // Builds the tree from the inventory balance entity with MetaHelper's default strategy.
        // Multi selection is enabled, so the callback may receive several items, and each new one
        // becomes a sort row.
        MetaHelper metaHelper = new MetaHelper(ImInvacc.getBalTb());
        String colsJosnTree = metaHelper.buildTree2JSON();
        SelectParams params = new SelectParams();
        params.setJsonTree(colsJosnTree);
        params.setMulti(true);
        showSelectColsPage(params, new CloseCallBack(this, key));
    }

    /**
     * 需求单据设置，供匹配的字段选择。
     * 
     * @param evt
     * @param key
     */
    private void clickRequireBillMatch(EventObject evt, String key) {
        // 1、检查需求单据是否为null
        checkRequireBill();

        // 2、获取属性数据
        MainEntityType mainEntityType = getRequireBillMainEntityType();
        // 3、组装字段信息树结构
        MetaHelper metaHelper = new MetaHelper(new NoLowerAttrStategy(), mainEntityType);
        // The tree comes from the requirement bill's entity and uses NoLowerAttrStategy. Multi is
        // not set here, unlike clickAddSortCols, and the callback reads only the first returned
        // item.
        String colsJosnTree = metaHelper.buildTree2JSON();
        SelectParams params = new SelectParams();
        params.setJsonTree(colsJosnTree);
        // 4、弹出树控件窗口
        showSelectColsPage(params, new CloseCallBack(this, key));
    }

    /**
     * 库存组织、仓库
     * 
     * @param evt
     */
    private void clickInvAccount(EventObject evt, String key) {
        // 1、获取属性数据
        MetaHelper metaHelper = new MetaHelper(new NoLowerAttrStategy(), ImInvacc.getBalTb());
        // The same kind of tree is built over the inventory balance entity. callBack4InvAccount
        // later rejects a pick whose id is "org".
        String colsJosnTree = metaHelper.buildTree2JSON();
        SelectParams params = new SelectParams();
        params.setJsonTree(colsJosnTree);
        // 2、弹出树控件窗口
        showSelectColsPage(params, new CloseCallBack(this, key));
    }

    /**
     * 需求单据库存组织
     * 
     * @param evt
     */
    private void clickStockOrg(EventObject evt, String key) {
        // Throws a KDBizException with a localized message when no requirement bill is chosen, so
        // the picker never opens without one.
        checkRequireBill();
        // 1、获取包含所有组织字段的属性树
        String colsJosnTree = getRequireBillCols(new OrgColStrategy());
        // The tree holds only organization properties of the bill, because OrgColStrategy keeps
        // only OrgProp properties.
        SelectParams params = new SelectParams();
        params.setJsonTree(colsJosnTree);
        // 2、弹出树控件窗口
        showSelectColsPage(params, new CloseCallBack(this, key));
    }

    /**
     * 按选择策略获取需求单据字段树
     * 
     * @return
     */
    private String getRequireBillCols(IColsSelectStrategy strategy) {
        // Relies on the caller having checked that a requirement bill exists, because the metadata
        // lookup reads the bill without a null check.
        MainEntityType mainEntityType = getRequireBillMainEntityType();
        TreeNode nodes = new MetaHelper(strategy, mainEntityType).buildTree();
        // Unlike the other pickers, this builds a TreeNode first and serializes it with
        // SerializationUtils instead of calling buildTree2JSON.
        return SerializationUtils.toJsonString(nodes);
    }

    /**
     * 
     * 组织性字段选择策略
     *
     */
    private static class OrgColStrategy extends DefaultSelectStrategy {
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            // Only organization properties pass this filter, so the picker lists organization
            // fields alone.
            return pro instanceof OrgProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            // Returns an empty set for every base data property, so no columns of a referenced
            // base data are requested.
            return Collections.EMPTY_SET;
        }
    }

    /**
     * 
     * 日期字段选择策略
     *
     */
    private static class DateColStrategy extends DefaultSelectStrategy {
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            // Only date-time properties pass, so the picker offers date fields of the requirement
            // bill.
            return pro instanceof DateTimeProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * 需求单据日期
     * 
     * @param evt
     */
    private void clickStockDate(EventObject evt, String key) {
        // Same guard as the organization picker: with no requirement bill this throws before any
        // tree is built.
        checkRequireBill();
        // 1、获取日期字段属性
        String colsJosnTree = getRequireBillCols(new DateColStrategy());
        SelectParams params = new SelectParams();
        params.setJsonTree(colsJosnTree);
        // 2、弹出树控件窗口
        showSelectColsPage(params, new CloseCallBack(this, key));
    }

    /**
     * 显示树控件
     * 
     * @param params
     * @param callBack
     */
    private void showSelectColsPage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE);
        // The selection parameters are converted with toMap and copied into the page's custom
        // params, where the picker page reads the tree JSON and the multi flag.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        // Modal display means the close callback fires only after the user closes the picker.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private static String getMsgCheckRequireBill() {
        // Loads the localized text by resource key "ReserveSTEdit_0" from the "scmc-sbs-form"
        // project.
        return ResManager.loadKDString("请先选择“需求单据”。", "ReserveSTEdit_0", "scmc-sbs-form", new Object[0]);
    }

    /**
     * 检查需求单据是否为null
     */
    private void checkRequireBill() {
        if (!hasRequireBill()) {
            throw new KDBizException(getMsgCheckRequireBill());
        }
    }

    /**
     * 需求单据是否已选择
     * 
     * @return
     */
    private boolean hasRequireBill() {
        IDataModel model = this.getModel();
        // Null when no requirement bill has been chosen on the header.
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("requirebill");
        return requireBill != null;
    }

    /**
     * 获取需求单据MainEntityType
     */
    private MainEntityType getRequireBillMainEntityType() {
        IDataModel model = this.getModel();
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("requirebill");
        // The chosen bill's "number" is used as an entity metadata number. A null bill fails here,
        // which is why callers check hasRequireBill first.
        String metaDataNo = requireBill.getString("number");
        return EntityMetadataCache.getDataEntityType(metaDataNo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Grid columns are set before bindUnParseCols restores the conditions, so each grid has
        // its fields when the saved condition is applied.
        setCols4ReserveFilterGrid();
        setCols4StockFilterGrid();
        bindUnParseCols();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the visibility matches the loaded "isautoreserve" value.
        setVisiableAfterBind(e);
    }

    private void setVisiableAfterBind(EventObject e) {
        setAutoReserveVisible();
    }

    /**
     * 需求单据过滤框
     */
    private void setCols4ReserveFilterGrid() {
        // 根据需求单据，动态设置过滤字段
        MainEntityType entityType = null;
        // Without a requirement bill, entityType stays null and the grid gets an empty column
        // list.
        if (hasRequireBill()) {
            entityType = getRequireBillMainEntityType();
        }
        setCols4FilterGrid(entityType, C_reservefilterinfo);
    }

    /**
     * 库存过滤
     */
    private void setCols4StockFilterGrid() {
        // The stock grid always uses the inventory balance entity, so its columns do not depend on
        // the requirement bill.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ImInvacc.getBalTb());
        setCols4FilterGrid(entityType, C_stockfilterinfo);
    }

    /**
     * 根据实体类型，设置过滤框的过滤字段
     * 
     * @param entityType
     */
    private void setCols4FilterGrid(MainEntityType entityType, String controlName) {
        FilterGrid filterGrid = this.getView().getControl(controlName);
        List<Map<String, Object>> cols;
        EntityTypeUtil helper = new EntityTypeUtil();
        // The null branch clears the columns without setting an entity number; the other branch
        // sets both.
        if (entityType == null) {
            filterGrid.setFilterColumns(Collections.EMPTY_LIST);
        } else {
            cols = helper.getFilterColumns(entityType);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        // Pushes the changed grid to the client; this runs in both branches.
        this.getView().updateView(controlName);
    }

    /**
     * 绑定不能解析的字段数据
     */
    private void bindUnParseCols() {
        // 需求条件过滤
        bindReserveFs();
        // 库存过滤
        bindStockFs();
        // 库存组织、仓库匹配
        bindStockMatch();
        // 库存数排序
        bindStockSeq();
    }

    /**
     * 库存数排序
     */
    private void bindStockSeq() {
        // "stockseq" holds a JSON object that maps each column key to an array of values, one
        // value per row, as written by parse2Json in beforeSave.
        String stockSeqStr = this.getModel().getDataEntity().getString("stockseq");
        JSONObject entry = null;
        if (StringUtils.isNotBlank(stockSeqStr)) {
            entry = JSON.parseObject(stockSeqStr);
        }
        batchSetEntry("stocksortentity", entry);
    }

    /**
     * 批量设置多行Entry数据
     * 
     * @param entryName
     * @param entry
     */
    private void batchSetEntry(String entryName, JSONObject entry) {
        IDataModel model = getModel();
        // Existing rows are deleted first, so binding again never duplicates rows. A null entry
        // leaves the entry empty.
        model.deleteEntryData(entryName);
        if (entry == null) {
            return;
        }
        Set<String> cols = entry.keySet();
        JSONArray colValues = null;
        int[] indexs = null;
        int size = 0;
        for (String col : cols) {
            colValues = entry.getJSONArray(col);
            size = colValues.size();
            // Rows are created once, sized by the first column's array. Later columns write into
            // the same indexes, so position i of every array lands on row i. For example,
            // {"a":["1","2"],"b":["3","4"]} yields two rows: a=1,b=3 and a=2,b=4.
            if (indexs == null) {
                indexs = model.batchCreateNewEntryRow(entryName, size);
            }
            for (int i = 0; i < size; i++) {
                model.setValue(col, colValues.get(i), indexs[i]);
            }
        }
    }

    /**
     * 库存组织、仓库
     */
    private void bindStockMatch() {
        // "stockmatch" uses the same column-to-array JSON layout as "stockseq" and is rebuilt by
        // batchSetEntry the same way.
        String stockMatchStr = this.getModel().getDataEntity().getString("stockmatch");
        JSONObject entry = null;
        if (StringUtils.isNotBlank(stockMatchStr)) {
            entry = JSON.parseObject(stockMatchStr);
        }
        batchSetEntry("stockmatchentry", entry);
    }

    /**
     * 库存过滤条件
     */
    private void bindStockFs() {
        String stockFsStr = this.getModel().getDataEntity().getString("stockfilter");
        FilterCondition condition = null;
        // A blank string binds an empty FilterCondition, which resets the grid instead of leaving
        // a stale condition in it.
        if (StringUtils.isBlank(stockFsStr)) {
            condition = new FilterCondition();
        } else {
            // Deserialized with the same SerializationUtils and FilterCondition class that
            // getFilterGridCondition uses to serialize, so saved conditions round-trip.
            condition = SerializationUtils.fromJsonString(stockFsStr, FilterCondition.class);
        }
        setFilterGrid(C_stockfilterinfo, condition);
    }

    /**
     * 过滤框，回显条件
     */
    private void bindReserveFs() {
        // Same restore as bindStockFs, but for the requirement filter grid.
        String reserveFsStr = this.getModel().getDataEntity().getString("reservefilter");
        FilterCondition condition = null;
        if (StringUtils.isBlank(reserveFsStr)) {
            condition = new FilterCondition();
        } else {
            condition = SerializationUtils.fromJsonString(reserveFsStr, FilterCondition.class);
        }
        setFilterGrid(C_reservefilterinfo, condition);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only "save" is intercepted. beforeSave turns grid state and entry rows into strings
        // before the save proceeds, the reverse of bindUnParseCols.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (key) {
        case "save":
            beforeSave(e);
            break;
        default:
            break;
        }
    }

    private void beforeSave(BeforeDoOperationEventArgs e) {
        IDataModel model = getModel();
        // 需求过滤条件
        String reserveFs = parseReserveFs();
        // Each string is stored on the model, so whatever beforeBindData reads back is what was
        // saved here.
        model.setValue("reservefilter", reserveFs);
        // 库存过滤条件
        String stockFs = parseStockFs();
        model.setValue("stockfilter", stockFs);
        // 库存组织、仓库匹配
        String stockMatch = parse2Json(INV_COLS_NAME, "stockmatchentry");
        // The match entry is saved column-major under the keys in INV_COLS_NAME.
        model.setValue("stockmatch", stockMatch);
        // 库存数排序
        String stockSeq = parse2Json(STOCK_COLS_NAME, "stocksortentity");
        model.setValue("stockseq", stockSeq);
    }

    /**
     * 将EntryEntity数据转为JSON
     * 
     * @param colsName
     * @param entryName
     * @return
     */
    private String parse2Json(String[] colsName, String entryName) {
        // Returns null when there are no column names or no rows. The bind side treats a blank
        // string as "no rows".
        int len = colsName.length;
        if (len == 0) {
            return null;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(entryName);
        if (rows.isEmpty()) {
            return null;
        }
        // Builds one array per column with values in row order, all read with getString. For
        // example, two rows with stocksortno "q1" and "q2" give {"stocksortno":["q1","q2"],...}.
        JSONObject json = new JSONObject(colsName.length);
        JSONArray values = null;
        for (String col : colsName) {
            values = new JSONArray(rows.size());
            for (DynamicObject row : rows) {
                values.add(row.getString(col));
            }
            json.put(col, values);
        }
        return json.toJSONString();
    }

    // 库存数排序
    private static final String[] STOCK_COLS_NAME = { "stocksortno", "stocksortname", "sorttype" };
    // 需求单据组织、仓库匹配
    private static String[] INV_COLS_NAME =
        { "invaccountname", "invaccountno", "requirebillmatchno", "requirebillmatchname", "reservematchflag" };

    /**
     * 解析库存过滤
     */
    private String parseStockFs() {
        return getFilterGridCondition(C_stockfilterinfo);
    }

    /**
     * 解析过滤框条件
     * 
     * @return
     */
    private String getFilterGridCondition(String gridName) {
        FilterGrid grid = getControl(gridName);
        // The condition comes from the grid's current client state, not from the model, so it
        // reflects what the user edited.
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        return SerializationUtils.toJsonString(condition);
    }

    /**
     * 解析需求条件过滤
     */
    private String parseReserveFs() {
        return getFilterGridCondition(C_reservefilterinfo);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes on the property name; only the bill and the auto-reserve flag react here.
        String key = e.getProperty().getName();
        switch (key) {
        case "requirebill":
            requireBillChanged();
            break;
        case "isautoreserve":
            autoReserveChanged();
            break;
        default:
            break;
        }
    }

    /**
     * 是否自动预留字段调整
     */
    private void autoReserveChanged() {
        // The same visibility update also runs after binding, so the state holds on load and on
        // every change.
        setAutoReserveVisible();
    }

    protected void setAutoReserveVisible() {
        // Both the message control and the "stockseqap" control follow the flag: shown when true,
        // hidden when false.
        boolean isautoreserve = getModel().getDataEntity().getBoolean("isautoreserve");
        this.getView().setVisible(isautoreserve, "autoreservemsg");
        this.getView().setVisible(isautoreserve, "stockseqap");
    }

    /**
     * 需求单据调整
     */
    private void requireBillChanged() {
        // Every field chosen from the previous bill's metadata is cleared, because its field
        // numbers would not match the new bill's entity.
        IDataModel model = getModel();
        // 需求单据日期
        model.setValue("requirestockdatename", null);
        model.setValue("requirestockdateno", null);
        // 需求单据库存组织
        model.setValue("requirestockorgname", null);
        // Clearing "billsetting" follows, since beforeBillSetting filters its options by the
        // current bill.
        model.setValue("requirestockorgno", null);
        // 需求单单据关联设置
        model.setValue("billsetting", null);
        // 库存组织、仓库匹配
        model.deleteEntryData("stockmatchentry");
        // 需求单据过滤条件
        setCols4ReserveFilterGrid();
        // 设置过滤条件
        setFilterGrid(C_reservefilterinfo, new FilterCondition());
    }

    /**
     * 设置过滤框条件
     * 
     * @param gridName
     */
    protected void setFilterGrid(String gridName, FilterCondition condition) {
        FilterGrid reserveFilter = getControl(gridName);
        // Applies the condition to the named grid. Despite the variable name, this is used for
        // both grids.
        reserveFilter.SetValue(condition);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the key passed when the picker was opened, so each case matches one of
        // the click handlers.
        String key = e.getActionId();
        switch (key) {
        case "requirestockdatename":
            callBack4StockDate(e);
            break;
        case "requirestockorgname":
            callBack4StockOrg(e);
            break;
        case "requirebillmatchname":
            callBack4RequireBillMatch(e);
            break;
        case "invaccountname":
            callBack4InvAccount(e);
            break;
        case BT_addsortcols:
            callBack4AddSortCols(e);
            break;
        default:
            break;
        }
    }

    /**
     * 添加库存数排序
     * 
     * @param e
     */
    private void callBack4AddSortCols(ClosedCallBackEvent e) {
        // A null or empty result returns without changing the model.
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        // Ids already in the entry are skipped, so re-adding a field does not duplicate a row.
        // Only the id and text are set; "sorttype" is left for the user. For example, picking qty
        // when qty already exists adds nothing.
        Set<String> exsistSortCols = getExsistSortCols();
        JSONObject info = null;
        for (int i = 0; i < data.size(); i++) {
            info = data.getJSONObject(i);
            if (!exsistSortCols.contains(info.getString("id"))) {
                int index = model.createNewEntryRow("stocksortentity");
                model.setValue("stocksortno", info.getString("id"), index);
                model.setValue("stocksortname", info.getString("text"), index);
            }
        }
    }

    /**
     * 匹配库存组织，不能是“库存组织”
     * 
     * @param e
     */
    private void callBack4InvAccount(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        // Only the first item is checked and used, matching the single-selection picker.
        if ("org".equals(data.getJSONObject(0).getString("id"))) {
            this.getView().showTipNotification(ResManager
                .loadKDString("库存组织在方案信息中已配置，匹配条件不能重复配置。", "ReserveSTEdit_1", "scmc-sbs-form", new Object[0]));
            return;
        }
        // Writes into the entry row currently selected, so the user must focus the target row
        // before opening the picker.
        int index = getModel().getEntryCurrentRowIndex("stockmatchentry");
        handleValue(index, "invaccountno", "invaccountname", data.getJSONObject(0));
    }

    /**
     * 回调需求单据匹配字段
     * 
     * @param e
     */
    private void callBack4RequireBillMatch(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        int index = getModel().getEntryCurrentRowIndex("stockmatchentry");
        handleValue(index, "requirebillmatchno", "requirebillmatchname", data.getJSONObject(0));
    }

    /**
     * Row-indexed overload: stores the picked node's "id" and "text" into two fields of one entry
     * row.
     */
    private void handleValue(int index, String id, String text, JSONObject info) {
        IDataModel model = getModel();
        model.setValue(id, info.getString("id"), index);
        model.setValue(text, info.getString("text"), index);
    }

    /**
     * 需求单据日期
     * 
     * @param e
     */
    private void callBack4StockDate(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        // Stores into header fields through the overload that takes no row index.
        handleValue("requirestockdateno", "requirestockdatename", data.getJSONObject(0));
    }

    /**
     * Header overload: sets "id" and "text" on header fields, without a row index.
     */
    private void handleValue(String id, String text, JSONObject info) {
        IDataModel model = getModel();
        model.setValue(id, info.getString("id"));
        model.setValue(text, info.getString("text"));
    }

    /**
     * 需求单据库存组织
     * 
     * @param e
     */
    private void callBack4StockOrg(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        // The organization field's id and display text are stored together so the pair stays
        // consistent.
        handleValue("requirestockorgno", "requirestockorgname", data.getJSONObject(0));
    }

    /**
     * 获取已存在库存排序字段
     * 
     * @return
     */
    private Set<String> getExsistSortCols() {
        // Collects each row's "stocksortno" for the duplicate check in callBack4AddSortCols.
        Set<String> sortCols = new HashSet<>();
        DynamicObjectCollection sortList = this.getModel().getEntryEntity("stocksortentity");
        for (DynamicObject row : sortList) {
            sortCols.add(row.getString("stocksortno"));
        }
        return sortCols;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty p = e.getProperty();
        // Routes on the property name of the F7 field being opened.
        String key = p.getName();
        switch (key) {
        case "requirebill":
            beforeRequireBill(e);
            break;
        case "billsetting":
            beforeBillSetting(e);
            break;
        default:
            break;
        }
    }

    private void beforeBillSetting(BeforeF7SelectEvent e) {
        // The chosen requirement bill is read through FormUtil, and its primary key limits
        // "billsetting" options to records for that bill whose "reservebill" is "sbs_reservation".
        DynamicObject requirebill = FormUtil.getAndCheckF7Value(this.getModel(), "requirebill");
        QFilter fs = new QFilter("requirebill", "=", requirebill.getPkValue());
        fs.and("reservebill", "=", "sbs_reservation");
        F7Utils.addF7Filter(e, fs);
    }

    /**
     * 需求单据，过滤条件
     * 
     * @param e
     */
    private void beforeRequireBill(BeforeF7SelectEvent e) {
        // Limits "requirebill" choices with a filter built by F7Utils from the two model type
        // names given.
        QFilter fs = F7Utils.getMetaTypeFs("BillFormModel", "BaseFormModel");
        F7Utils.addF7Filter(e, fs);
    }

}
