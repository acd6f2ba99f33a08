/*
 * Supplements serial numbers for one inventory account. The opening page passes the account,
 * material, quantity and related values as custom parameters, and a SQL query counts the serial
 * master files already tracked to that account, which gives the shortfall. The toolbar delete
 * button and the clear operation remove only grid rows whose ishandle flag is false. The
 * batch-generate, select and import operations open modal popups. Their close callbacks write the
 * returned serial numbers into blank grid rows first and into newly created rows after that,
 * bracketed by beginInit and endInit to handle the dirty flag.
 */
package kd.scmc.sbs.formplugin.sn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SupplementSnEditPlugin extends AbstractBillPlugIn {

    /**
     * Number of returned entries the select and import callbacks collect before writing them into
     * the grid, so each batch asks getCanFillLineIndexs for rows only once.
     */
    private static final int BATCH_VALUE = 1000;

    /**
     * Operation keys matched in afterDoOperation; OP_CLEAR is also used as the confirm callback id
     * that confirmCallBack switches on.
     */
    public static final String OP_BATCH_GENERATE = "batchgenerate";

    public static final String OP_SELECT_SN = "selectsn";

    public static final String OP_IMPORT_SN = "importsn";

    public static final String OP_CLEAR = "clear";

    public static final String OP_SAVE = "save";

    private static Log logger = LogFactory.getLog(SupplementSnEditPlugin.class);

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Subscribes this plugin to the advcontoolbarap toolbar so its deleterow button reaches
        // itemClick.
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // Returns an empty set when no invaccid was passed, in which case snqty is 0 and the whole
        // quantity is to be supplemented.
        Set<Long> snMainId = this.initAndLoadData();

        Object invaccid = customParams.get("invaccid");
        Object invorg = customParams.get("invorg");
        Object warehouse = customParams.get("warehouseid");
        Object location = customParams.get("locationid");
        Object material = customParams.get("material");
        Object unit = customParams.get("unitid");
        Object value = customParams.get("qty");
        Object lotnum = customParams.get("lotnum");
        Object auxpty = customParams.get("auxpty");


        // A missing qty parameter converts to 0.
        long qty = this.typeConverSion(value);

        // For example, qty 10 with 4 serial master files on file gives 10 - 4 = 6; with more files
        // on file than qty the result is negative.
        long supplementqty = qty - snMainId.size();

        // 赋值
        this.getModel().setValue("invaccid", invaccid);
        this.getModel().setValue("invorg", invorg);
        this.getModel().setValue("warehouse", warehouse);
        this.getModel().setValue("location", location);
        this.getModel().setValue("material", material);
        this.getModel().setValue("unit", unit);
        this.getModel().setValue("baseqty", qty);
        this.getModel().setValue("snqty", snMainId.size());
        this.getModel().setValue("supplementqty", supplementqty);
        // The header create organization defaults to the inventory organization that was passed
        // in.
        this.getModel().setValue("createorg", invorg);
        this.getModel().setValue("lotnumber",lotnum);
        this.getModel().setValue("auxpty",auxpty);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 统计已有序列号数量
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object qtyBefore = customParams.get("qty");

        long qty = this.typeConverSion(qtyBefore);

        // The count is repeated on every bind, so snqty and supplementqty reflect the database at
        // that moment and not only the values set when the data was created.
        Set<Long> snMainId = this.initAndLoadData();

        long supplementQty = qty - snMainId.size();
        // 赋值
        this.getModel().setValue("snqty", snMainId.size());
        this.getModel().setValue("supplementqty", supplementQty);
        this.getModel().setValue("baseqty", qty);
        // 解决脏标
        this.getModel().setDataChanged(false);
    }

    /**
     * 改变类型
     * @param value 原始值
     * @return 转换后的数量，空值为0
     */
    private Long typeConverSion(Object value) {
        // A Long is taken as is, and anything else is parsed from its toString. Text that is not a
        // whole number, such as a decimal printing as 10.00, makes parseLong throw
        // NumberFormatException.
        long qty = 0L;
        if (value instanceof Long) {
            qty = (Long) value;
        } else if (value != null) {
            qty = Long.parseLong(value.toString());
        }
        return qty;
    }

    /**
     *  查询当前库存账下已有的序列号主档
     * @return 序列号主档id集合
     */
    private Set<Long>  initAndLoadData() {
        // 获取库存账id
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object id = customParams.get("invaccid");
        // With no account there is nothing to query, so the count is zero.
        if (id == null) {
            return new HashSet<>(1024);
        }
        StringBuilder sql = new StringBuilder();
        // Keeps only serial master files whose final audit trail row is the relation row found,
        // that is, serials whose latest movement is on a track now assigned to the given account.
        sql.append("select t.fid from t_bd_snmovetrack trk join t_bd_snmovetrack_rel r")
                .append(" on trk.fid = r.ftrackid")
                .append(" join t_bd_snmainfile t on r.fsnmainfileid = t.fid and r.fid = t.ffinalaudittrailid")
                .append(" where trk.fnowinvaccid = ?");
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql.toString(),
                new Object[]{this.typeConverSion(id)});

        // Collecting ids into a set collapses duplicate joined rows, so size() counts distinct
        // master files.
        Set<Long> snMainId = new HashSet<>(1024);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long fid = row.getLong("fid");
            snMainId.add(fid);
        }
        // The result set is closed once every row has been read.
        dataSet.close();

        return snMainId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("deleterow".equals(key)) {
            // 删除前判读是否有已关联主档数据
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            // With nothing selected, the user gets a tip and the grid is left unchanged.
            if(selectedRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。","SupplementSnEditPlugin_0","scmc-sbs-form",new Object[0]));
                return;
            }
            DynamicObjectCollection row = this.getModel().getEntryEntity("entryentity");

            StringBuilder errorInfo = new StringBuilder();
            List<Integer> delRowIdxList = new LinkedList<>();
            // Rows flagged ishandle belong to existing master files and are refused, each refused
            // row adding its serial number and a message to the tip. All other rows are queued for
            // deletion.
            for (int selectedRowIdx : selectedRows) {
                boolean isHandle = row.get(selectedRowIdx).getBoolean("ishandle");
                String sn = row.get(selectedRowIdx).getString("sn");
                if (isHandle) {
                    errorInfo.append(sn).append(':').append((ResManager.loadKDString("您选择删除的数据为已关联主档数据，不允许删除。",
                            "SupplementSnEditPlugin_1", "scmc-sbs-form", new Object[0])));
                } else {
                    delRowIdxList.add(selectedRowIdx);
                }
            }
            if (errorInfo.length() > 0) {
                this.getView().showTipNotification(errorInfo.toString());
            }
            if (delRowIdxList.size() > 0) {
                // All queued rows are deleted in one call after the loop, so removing one row does
                // not shift the indexes of the rows still to be checked.
                this.getModel().deleteEntryRows("entryentity", delRowIdxList.stream().mapToInt(item -> item).toArray());
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case OP_SAVE:
                // After saving, the view is refreshed from the model.
                this.getView().updateView();
                break;
            case OP_BATCH_GENERATE:
                // 解决脏标
                this.getModel().setDataChanged(true);

                Map<String, Object>  batchGenMap = this.getView().getFormShowParameter().getCustomParams();

                long baseQty = ((BigDecimal) this.getModel().getValue("baseqty")).longValue();
                DynamicObject material = (DynamicObject) this.getModel().getValue("material");
                Object materialPkValue = material.getPkValue();

                // From here supplementqty counts serials already covered, starting from the snqty
                // on file.
                long supplementqty =  ((BigDecimal) this.getModel().getValue("snqty")).longValue();
                // Serials already entered in the grid count too, except handled rows, which are
                // among snqty on file.
                for (DynamicObject entry : this.getModel().getEntryEntity("entryentity")) {
                    String sn = entry.getString("sn");
                    if (!entry.getBoolean("ishandle") && sn != null && !sn.trim().equals("")) {
                        supplementqty++;
                    }
                }

                // The popup may generate only the remaining count. For example, baseqty 10 with
                // snqty 4 on file and 2 entered allows 4, and 0 or less shows the tip instead.
                long maxGenerateQty = baseQty - supplementqty;
                if (maxGenerateQty <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。",
                            "SupplementSnEditPlugin_2","scmc-sbs-form",new Object[0]));
                } else {
                     // Copies the parameters so that overriding qty and material for the popup
                     // leaves this form's own custom parameters unchanged.
                     Map<String, Object> maps = new HashMap<>(batchGenMap);
                    maps.put("qty",maxGenerateQty);
                    maps.put("material",materialPkValue);
                    // 打开批量生成序列号弹窗
                    this.showModalPage("sbs_batchcreatesn",maps);
                }

                // The changed flag is set whether or not the popup was opened.
                this.getModel().setDataChanged(true);
                break;
            case OP_SELECT_SN:
                // 打开选择序列号弹窗
                Map<String, Object> selectSnMap = this.getView().getFormShowParameter().getCustomParams();
                this.showModalPage("sbs_selectedsn",selectSnMap);
                break;
            case OP_IMPORT_SN:
                // 打开导入序列号弹窗
                Map<String, Object> importSnMap = this.getView().getFormShowParameter().getCustomParams();
                this.showModalPage("sbs_importsn",importSnMap);
                break;
            case OP_CLEAR:
                // The answer comes back to confirmCallBack under the OP_CLEAR id.
                this.getView().showConfirm(ResManager.loadKDString("是否清除已填？","SupplementSnEditPlugin_3","scmc-sbs-form",new Object[0]),
                        MessageBoxOptions.OKCancel,new ConfirmCallBackListener(OP_CLEAR,this));
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Indexes of the rows to clear, collected only when the user answers Yes.
        List<Integer> row = new ArrayList<>(entryentity.size());
        switch (callbackId ){
            case OP_CLEAR:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Only rows not flagged ishandle are cleared, so serials tied to existing
                    // master files stay.
                    for (int i = 0; i < entryentity.size(); i++) {
                        Boolean isHandle = (Boolean)entryentity.get(i).get("ishandle");
                        if (!isHandle){
                            row.add(i);
                        }
                    }
                }
                // This runs for any answer, and for Cancel the list is empty, so nothing is
                // deleted.
                this.getModel().deleteEntryRows("entryentity",
                        row.stream().mapToInt(item -> item).toArray());
                break;
        }
    }

    /**
     * 新增分录行后，填充默认的创建组织
     * @param e 新增行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = e.getEntryProp().getName();
        // Only rows added to the serial grid get the default organization.
        if ("entryentity".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // 默认的创建组织
                Object invorg = customParams.get("invorg");
                // 默认的创建组织
                this.getModel().setValue("createorg",invorg,rowIndex);
            }
        }
    }

    /**
     * 打开页面
     * @param page  页面id
     * @param param 参数
     */
    private void showModalPage(String page,Map<String,Object> param) {
        // The page id doubles as the close callback action id, which is why closedCallBack
        // switches on the same form ids.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(page);
        // 将参数数据传递到弹窗
        if(param!=null){
            showParameter.getCustomParams().putAll(param);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, page));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 以模态方式打开弹窗
        this.getView().showForm(showParameter);
    }

    /**
     * 获得界面上序列号空白行
     * @return 空白行的下标集合
     */
    public List<Integer> getBlankEntryIndex() {
        // Collects the row indexes whose serial number is null or whitespace, in grid order.
        List<Integer> blankEntryIndexs = new LinkedList<>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            String  number = entry.getString("sn");
            // 序列号为空或空白字符串的行视为空白行
            if (number == null ||  number.trim().equals("")) {
                // The index comes from the 1-based seq, so a blank row at seq 3 is reported as
                // index 2.
                blankEntryIndexs.add(entry.getInt("seq") - 1);
            }
        }
        return blankEntryIndexs;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        // Routes each popup's return data by the form id passed to showModalPage.
        switch (actionId) {
            case "sbs_batchcreatesn":
                this.closedBatchCreateSNCallback(e);
                // After batch generation the form is marked modified, since the rows were filled
                // in init mode.
                this.getModel().setDataChanged(true);
                break;
            case "sbs_selectedsn":
                this.closedSelectedSN(e);
                break;
            case "sbs_importsn":
                this.closedImportedSN(e);
                break;
        }

    }

    private void closedImportedSN(ClosedCallBackEvent e) {
        final Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        // The import popup returns a DataSet, and any other return value is ignored.
        if(returnData instanceof DataSet){
            DataSet snData = (DataSet)returnData;
            model.getDataEntity(true);
            // 解决脏标
            model.beginInit();

            String sn,note;
            Long invorg;

            // Keys run 1, 2, 3, … in reading order, and the linked map keeps the imported serials
            // in that order.
            Map<Integer,Map<String,Object>> map = new LinkedHashMap<>(1024);
            Integer key = 1;
            while(snData.hasNext()) {
                // Each row's sn, invorg and note are copied into a small map, and the DataSet is
                // closed once every row is read.
                Row next = snData.next();
                Map<String, Object> rowMap = new HashMap<>(4);
                sn = next.getString("sn");
                invorg = next.getLong("invorg");
                note = next.getString("note");
                rowMap.put("sn", sn);
                rowMap.put("invorg", invorg);
                rowMap.put("note", note);
                map.put(key++, rowMap);
            }
            snData.close();
            Map<Integer,Map<String,Object>> handSnData = new LinkedHashMap<>(1024);
            for(Map.Entry<Integer,Map<String,Object>> entry : map.entrySet()){
                handSnData.put(entry.getKey(), entry.getValue());
                // Each full batch is written and then cleared by batchImportCreateLine, and the
                // remainder is flushed after the loop. For example, 2500 rows are written as 1000,
                // 1000 and 500.
                if (handSnData.size() == BATCH_VALUE) {
                    this.batchImportCreateLine(handSnData);
                }
            }
            if (handSnData.size() > 0) {
                this.batchImportCreateLine(handSnData);
            }
            // Ending init mode and refreshing the view shows the values that were set while events
            // were held back.
            model.endInit();
            this.getView().updateView();
        }
    }

    /**
     * 把导入的序列号填充到分录
     * @param handleSnData   一批序列号信息
     */
    private void batchImportCreateLine(Map<Integer,Map<String,Object>> handleSnData) {
        IDataModel model = this.getModel();
        // Receives at least one index per entry, blank rows first. Rows filled by an earlier batch
        // are no longer blank, so each batch lands on fresh rows.
        List<Integer> canFillLineIndexs = getCanFillLineIndexs(handleSnData.size());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        int i = 0;
        for (Map.Entry<Integer,Map<String,Object>> entry : handleSnData.entrySet()) {
            int line = canFillLineIndexs.get(i);
            Map<String, Object> attrs = entry.getValue();
            // When an imported row has no organization, the inventory organization from this
            // form's parameters is used.
            Object org = attrs.get("invorg")==null?customParams.get("invorg"):attrs.get("invorg");
            // 序列号
            model.setValue("sn",attrs.get("sn"),line);
            // 创建组织
            model.setValue("createorg",org,line);
            // 备注
            model.setValue("note",attrs.get("note"),line);
            i++;
        }
        // The map is cleared so the caller can keep filling it for the next batch.
        handleSnData.clear();
    }

    /**
     * 关闭选择序列号的弹窗，返回选择的序列号
     * @param e  关闭弹窗的事件
     */
    private void closedSelectedSN(ClosedCallBackEvent e) {
        final Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        if(returnData instanceof  Map){
            // The select popup returns a map keyed by serial number whose values hold at least the
            // invorg to use.
            Map<String, Map<String,Object>> snData = (Map<String, Map<String,Object>>)returnData;
            // An empty selection returns before init mode begins, so the form is not touched.
            if (snData.size() == 0) {
                return;
            }
            model.getDataEntity(true);
            // 解决脏标
            model.beginInit();
            Map<String,Map<String,Object>> handSnData = new LinkedHashMap<>(BATCH_VALUE);
            for (Map.Entry<String,Map<String,Object>> entry : snData.entrySet()) {
                handSnData.put(entry.getKey(), entry.getValue());
                if (handSnData.size() == BATCH_VALUE) {
                    // 每满一批数据，将固定行数的数据插入到分录，提高性能
                    this.batchCreateLine(handSnData);
                }
            }
            if (handSnData.size() > 0) {
                this.batchCreateLine(handSnData);
            }
            model.endInit();
            this.getView().updateView();
        }
    }

    /**
     * 批量填充行数据到分录
     * @param handleSnData 要填充的行数据
     */
    private void batchCreateLine(Map<String,Map<String,Object>> handleSnData) {
        IDataModel model = this.getModel();
        List<Integer> canFillLineIndexs = getCanFillLineIndexs(handleSnData.size());
        int i = 0;
        for (Map.Entry<String,Map<String,Object>> entry : handleSnData.entrySet()) {
            int line = canFillLineIndexs.get(i);
            // The map key is the serial number itself.
            model.setValue("sn",entry.getKey(),line);
            Map<String, Object> attrs = entry.getValue();
            // 创建组织Id
            model.setValue("createorg",attrs.get("invorg"),line);
            i++;
        }
        handleSnData.clear();
    }

    /**
     * 获得分录可以填充的行号
     * @param size 行数
     * @return  List<Integer> 行号的集合
     */
    private List<Integer> getCanFillLineIndexs(int size) {
        // For example, with 3 blank rows and size 5, two rows are created and the three blank
        // indexes are returned followed by the two new ones. When blank rows outnumber size, all
        // of them are returned and callers use only the first size entries.
        List<Integer> blankList = this.getBlankEntryIndex();
        int createLine = size - blankList.size();
        if (createLine > 0) {
            int[] rows = this.getView().getModel().batchCreateNewEntryRow("entryentity", createLine);
            for (int row : rows) {
                blankList.add(row);
            }
        }
        return blankList;
    }

    /**
     * 批量生成序列号弹窗关闭后的回调处理
     * @param e 关闭弹窗的事件
     */
    private void closedBatchCreateSNCallback(ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        final Object object = e.getReturnData();
        // Handles only a Map returned by the batch-generate popup and ignores anything else.
        if(object != null && "sbs_batchcreatesn".equals(actionId) && object instanceof Map){

            // 获得批量生成序列号编码后返回的数据
            IFormView mainView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            Map<String, Object> returnParam = (Map<String, Object>)object;
            // 当前选择的行的下标
            int seq = mainView.getModel().getEntryCurrentRowIndex("entryentity");
            // 赋值
            returnParam.put("seq", seq);
            // 物料
            returnParam.put("material",this.getModel().getValue("material"));
            // 主体对象
            DynamicObject mainEntity = mainView.getModel().getDataEntity(true);
            
            // 耗时计数
            long time1 = System.currentTimeMillis();
            // The bd/sbd LotCodeRuleService generates the serial numbers from the parent entity
            // and the popup's parameters, which are extended above with seq and material. The call
            // is timed for the log line below.
            List<String> snNums = (List<String>)DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getSnCodeNum",
                    new Object[]{mainEntity, returnParam});
            // 结束计数
            long time2 = System.currentTimeMillis();

            // 临时记数
            int snNumsSize = snNums.size();
            logger.info(snNumsSize+"个序列号生成的时间："+(time2 - time1)+"ms");
            this.getModel().getDataEntity(true);
            // 解决脏标
            this.getModel().beginInit();
            // The organization chosen in the popup becomes the create organization of every
            // generated row.
            Object invorg = returnParam.get("invorg");

            // All generated numbers are written in a single pass without batching, blank rows
            // first and then new ones.
            List<Integer> canFillLineIndexs = getCanFillLineIndexs(snNumsSize);
            int i = 0;
            for (String snNum: snNums) {
                this.getModel().setValue("sn", snNum, canFillLineIndexs.get(i));
                this.getModel().setValue("createorg", invorg, canFillLineIndexs.get(i));
                i++;
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }
}
