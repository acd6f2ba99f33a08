/*
 * Backs a serial-number entry form that opens as a modal child of a bill and fills its
 * "entryentity" grid with serial numbers. The bill and entry keys, material, unit, quantity and
 * inventory organization arrive as custom show parameters and fill the header fields. Batch
 * generation and serial selection open modal child forms; closedCallBack routes their results into
 * blank rows first, then into new rows, inside beginInit/endInit. Rows whose handlestatus is "B",
 * or which hold a main-file id, are locked and cannot be deleted, and blank rows are removed
 * before save. In view status an export writes serial and remark columns to a downloadable Excel
 * file.
 */
package kd.scmc.sbs.formplugin.sn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.lang.SNLang;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @desc SN录入
 */
@SuppressWarnings("all")
public class BillSNRelationEditPlugin extends AbstractBasePlugIn implements EntryGridBindDataListener{
    
    // 按钮操作
    public static final String OP_BATCH_GENERATE = "batchgenerate";
    public static final String OP_SELECT_SN = "selectsn";
    public static final String OP_CLEAR = "clear";
    public static final String OP_EXPORT = "export";
    
    public static final String LAYOUTTYPE_CHECK = "check";
    public static final String LAYOUTTYPE_ENTER = "enter";
    private static Log logger = LogFactory.getLog(BillSNRelationEditPlugin.class);
    
    /**
     * Prefix for the dimension keys in selection return data: the key is the prefix plus the
     * dimension's sequence number, so sequence 2 is read as "dim2" in batchCreateLine.
     */
    private static String DIM_PRE = "dim";
    
    /**
     * Dimension configuration keyed by sequence number, loaded in initialize. Each value map
     * carries "relcolumn", the entry field that stores that dimension.
     */
    private Map<Integer, Map<String,Object>> dims;
    
    /**
     * Entry field names taken from every dimension's "relcolumn". propertyChanged uses them to
     * trim edits, and entryGridBindData uses them to lock cells. Duplicate names collapse into
     * one.
     */
    private Set<String> dimcols;
    
    /**
     * 页面缓存中记录需要查询主档的序列号及其行索引
     */
    private static final String NEED_QUERY_MAINFILE_SNNUMBER = "needQueryMainFile";
    
    /**
     * Registers this plugin as the grid's bind listener so entryGridBindData runs for bound rows.
     * It also builds dims and dimcols before any later event handler reads them, and applies the
     * button visibility for the current status.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
        
        dims = SNBillConfigHelper.getSndims();
        dimcols = new HashSet<String>(dims.size());
        
        for (Map<String, Object> dimval : dims.values()) {
            String relcolumn = (String) dimval.get("relcolumn");
            dimcols.add(relcolumn);
        }
        
        setButtonView();
    }
    
    /**
     * Only a new record (primary key null or 0L) copies the bill, bill type, entry key and entry
     * id from the custom params. A loaded record already holds them. The param-driven header
     * fields and the bill-type handling then run in both cases.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        Object pkValue = model.getDataEntity().getPkValue();
        // 如果单据的主键=0或null，则表示是新增，如果有值，则不需要再次赋值。
        if(pkValue == null || pkValue.equals(0L)){
            model.setValue("billid", customParams.get("billid"));
            model.setValue("billtype", customParams.get("billtype"));
            model.setValue("entrykey", customParams.get("entrykey"));
            model.setValue("entryid", customParams.get("entryid"));
        }
        // 物料
        setBillEntryInfoFromParam();
        specialBillHandle((String)customParams.get("billtype"));
    }
    
    /**
     * In VIEW status the editing buttons are hidden and the whole grid is disabled. In every other
     * status only "export" is hidden, so export is offered only when viewing.
     */
    private void setButtonView(){
        //取出界面状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        
        if(OperationStatus.VIEW.equals(status)){
            this.getView().setVisible(false, new String[]{"save","batchgenerate","selectsn","add","reduce","advconbaritemap1"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity"});
        }else{
            this.getView().setVisible(false, new String[] {"export" });
        }
    }
    
    /**
     * Each row added to entryentity gets the inventory organization from the custom params. Rows
     * added to other entries are left untouched.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                Object invorg = customParams.get("invorg");
                this.getModel().setValue("invorg", invorg, rowIndex);
            }
        }
    }
    /**
     * 针对不同的单据，进行特殊控件处理
     * @param billType
     */
    public void specialBillHandle(String billType){
        IFormView view = this.getView();
        // For "im_transinbill" the batch-generation and add buttons are hidden and blank rows are
        // deleted. For every bill type, the check below then hides "advconbaritemap1" if any row
        // has handlestatus "B".
        switch (billType) {
		case "im_transinbill": {
			// 移库单
			view.setVisible(false, new String[] { "batchgenerate", "add" });
			// 删除空行
			this.deleteEntryRow();
			break;
		}
		default:
			break;
        }
        DynamicObjectCollection entryentity = view.getModel().getEntryEntity("entryentity");
        if (entryentity != null) {
            boolean hasHandleEntry = false;
            // The scan stops at the first row with handlestatus "B", because one such row is
            // enough to hide the button.
            for (DynamicObject entry : entryentity) {
                String handlestatus = entry.getString("handlestatus");
                if ("B".equals(handlestatus)) {
                    hasHandleEntry = true;
                    break;
                }
            }
            if (hasHandleEntry) {
                // 如已处理，则不能删除行
                view.setVisible(false, new String[] { "advconbaritemap1" });
            }
        }
        
    }
    
    /**
     * Repeats the create path for a loaded record, minus the key copying done in
     * afterCreateNewData.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 物料
        setBillEntryInfoFromParam();
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        specialBillHandle((String)customParams.get("billtype"));
    }
    
    /**
     * 设置从参数取来的值
     */
    private void setBillEntryInfoFromParam(){
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object materialId = customParams.get("material");
        DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(materialId,"bd_materialinventoryinfo","id,name,number");
        // 物料信息
        this.getModel().setValue("material", materialObj);
        // 物料单位
        this.getModel().setValue("unit", customParams.get("unit"));
        // 数量
        this.getModel().setValue("qty", customParams.get("qty"));
        
        // 设置界面修改状态
        this.getModel().setDataChanged(false);
    }
    
    /**
     * Runs after the platform finishes an operation and dispatches on its key. Batch generation
     * and selection open modal forms whose results come back through closedCallBack; clearing goes
     * through a confirm dialog.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        switch (operateKey) {
        case OP_BATCH_GENERATE: {
            // 执行批量生成
            Map<String,Object> batchGenMap = this.getView().getFormShowParameter().getCustomParams();
            Integer paramQty = (Integer) batchGenMap.get("qty");
            // 计算已录入序列号的行数
            int size = this.getModel().getEntryEntity("entryentity").size()-this.getBlankEntryIndex().size();
            int maxGenerateQty = paramQty.intValue() - size;
            
            if(maxGenerateQty <=0 ){
                this.getView().showTipNotification(ResManager.loadKDString("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。","BillSNRelationEditPlugin_0","scmc-sbs-form",new Object[0]));
                break;
            }
            // The params are copied so that overriding "qty" for the child form leaves this form's
            // own params unchanged.
            Map<String,Object> maps = new HashMap<>(batchGenMap);
            maps.put("qty", maxGenerateQty);
            showModalPage("sbs_batchcreatesn",maps);
            break;
        }
        case OP_SELECT_SN: {
            // 弹出序列号查询
            Map<String,Object> selectSnMap = this.getView().getFormShowParameter().getCustomParams();
            showModalPage("sbs_selectedsn", selectSnMap);
            break;
        }
        case OP_CLEAR: {
            // 确认是否清空分录
            this.getView().showConfirm(ResManager.loadKDString("是否清空已填？","BillSNRelationEditPlugin_1","scmc-sbs-form",new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(OP_CLEAR, this));
            break;
        }
        // Export goes through exportExcel, which offers the file for download when a URL comes
        // back and wraps an IOException in KDBizException.
        case OP_EXPORT: {
            // 执行导出EXCEL
            this.exportExcel();
            this.getView().showSuccessNotification(SNLang.exportSuccess());
            break;
        }
        default:
            break;
        }
    }
    
    /**
     * Builds the file against the "im_serialnumimpttpl" form with a fixed template id. The
     * metadata call is routed by this form's service app id.
     */
    private void exportExcel() {
    	String billFormId = "im_serialnumimpttpl";
    	Long templateId = Long.valueOf("802615422636752896");
    	try {
	    	FormView formView = (FormView)this.getView();
	        String routeAppId = formView.getFormShowParameter().getServiceAppId();
	    	String url = export(routeAppId, billFormId, templateId);
	    	if (StringUtils.isNotEmpty(url)) {
	    		getView().download(url);
	    		getView().sendFormAction(this.getView());
	    	}
    	} catch (IOException e) {
    		throw new KDBizException(e.getMessage());
    	}
    }
    
    /**
     * The streaming workbook keeps up to 50000 rows in memory and compresses its temp files. With
     * no export format it disposes the workbook and returns null, so exportExcel skips the
     * download. Data rows start just below the header written by
     * getExportWriterFormatAndWriteHead.
     */
    private String export(String routeAppId, String formId, Long template) throws IOException {
    	SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, null);
        if(format == null) {
            wb.dispose();
            return null;
        }
        
        int rowIndex = sheet.getLastRowNum() + 1;
        
        // 构建数据
        List<DynamicObject> pageDataList = this.getModel().getEntryEntity("entryentity");
        
        List<DynamicObject> exportList = new ArrayList<DynamicObject>(pageDataList.size());
        // Each grid row is mapped onto a template object, snnumber to serialnumber and remark to
        // serialcomment. The list is then serialized and reparsed as fastjson objects, which is
        // the form ExportWriter.writeData takes.
        for (DynamicObject rowData : pageDataList) {
	        DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("im_serialnumimpttpl");
	        exportRow.set("serialnumber",rowData.get("snnumber"));
	        exportRow.set("serialcomment",rowData.get("remark"));
	        exportList.add(exportRow);
        }
        
        String json = SerializationUtils.toJsonString(exportList);
        // 导出处理
        JSONArray billArr = JSONArray.parseArray(json);
        String fileName = SNLang.exportFileName(new Date());
        try {
            for (int i = 0; i < billArr.size(); i++) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false,fileName, true);
                // writeData returns how many sheet rows it used. An offset above 1 advances by
                // that many, while 0 or 1 advances by one. Example: offsets 1, 3, 1 starting at
                // row 1 give start rows 1, 2, 5.
                if(offset > 1){
                    rowIndex = rowIndex + offset;
                }else{
                    rowIndex++;  
                }
            }
            return writeFile(wb, fileName);
        } catch (Throwable e) {
            throw e;
        } finally {
            // The workbook's temp files are deleted, written or not.
            wb.dispose();
        }
    }

    /**
     * 获取导出的模板，并且输出首行
     * @param wb
     * @param sheet
     * @param styles
     * @param routeAppId
     * @param formId
     * @param template
     * @param visitId
     * @return
     */
    private ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId, Object template, Object visitId) {
        ExportWriterFormat format = null;
        String exportJSon = (String)DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", 
                "getExportWriter", new Object[]{formId, template, "", visitId});
        
        if(StringUtils.isEmpty(exportJSon) || !exportJSon.startsWith("[")) {
            format = JSONObject.parseObject(exportJSon, ExportWriterFormat.class);
        } else {
            List<ExportWriterFormat> formatArr = JSONArray.parseArray(exportJSon, ExportWriterFormat.class);
            if(formatArr != null && formatArr.size() > 0) {
                format = formatArr.get(0);
            }
        }
        
        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }
    
    /**
     * Writes the whole workbook into an in-memory byte array, then hands a stream over those bytes
     * to the temp file cache, which returns a download URL. Both streams are closed in finally,
     * even when writing or saving throws.
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url  = "";
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
             url = (String)CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, inStream, 10000);
        } finally {
            if(outStream != null) {
                outStream.close();
            }
            if(inStream != null) {
                inStream.close();
            }
        }
        return url;
    }
    
    /**
     * 显示模式化窗口，用于回调
     * @param page
     * @param param
     */
    private void showModalPage(String page,Map<String,Object> param){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(page);
        if(param != null){
            showParameter.getCustomParams().putAll(param);
        }
        // 注册回调监听
        showParameter.setCloseCallBack(new CloseCallBack(this, page));
        // 以模式打开窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callbackId) {
            case OP_CLEAR: {
                if (MessageBoxResult.Yes.equals(result)) {
                    this.getModel().deleteEntryData("entryentity");
                }
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
        case "sbs_batchcreatesn": {
            // 批量生成序列号
            this.closedBatchCreateSNCallback(e);
            break;
        }
        case "sbs_selectedsn": {
            // 选择序列号
            this.closedSelectedSN(e);
            break;
        }
        default:
            break;
        }
    }
    

    /**
     * 选择序列号回调
     * @param e
     */
    private void closedSelectedSN(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        IDataModel model =  this.getModel();
        //如果返回参数是Map，则填充到界面
        if(returnData instanceof Map){
            @SuppressWarnings("unchecked")
			Map<String,Map<String,Object>> snData = (Map<String,Map<String,Object>>)returnData;
            if(snData.size() == 0 ){
                return;
            }
            // 将修改的数据应用到模型上
           model.getDataEntity(true);
           model.beginInit();
           Map<String,Map<String,Object>> handSnData = new LinkedHashMap<String,Map<String,Object>>(1000);

           // 为了保证在处理1000的情况下，还需要保证有序,采取逐个处理
           for(Map.Entry<String,Map<String,Object>> entry : snData.entrySet()){
               handSnData.put(entry.getKey(), entry.getValue());
               if(handSnData.size() == 1000 ){
                   // 处理数据，处理完成后，清空该数据
                   this.batchCreateLine(snData,handSnData);
               }
           }
           // 如果遍历还有数据，就需要再遍历
           if(handSnData.size() > 0){
               this.batchCreateLine(snData,handSnData);
           }
           model.endInit();
           this.getView().updateView();
        }
    }
    
    /**
     * 进行数据批量赋值
     * @param snData     需要序列号的所有数据
     * @param handleSnData  分页出来需要处理的数据
     */
    private void batchCreateLine(Map<String,Map<String,Object>> snData,Map<String,Map<String,Object>> handleSnData){
        IDataModel model =  this.getModel();
        IFormView view = this.getView();
        
        // 获取可填充的行索引
        List<Integer> canFillLineIndexs = this.getCanFillLineIndexs(handleSnData.size());
        int i = 0;
        for(Map.Entry<String,Map<String,Object>> entry : handleSnData.entrySet()){
            // The i-th entry goes into the i-th fillable index: blank rows in grid order first,
            // then newly created rows.
            int line = canFillLineIndexs.get(i);
            model.setValue("snnumber",entry.getKey(),line);
            Map<String,Object> attrs = entry.getValue();
            model.setValue("invorg",attrs.get("invorg"),line);
            model.setValue("snmainfileid",attrs.get("snmainfileid"),line);
            
            //将维度值设置到分录上
            for(Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()){
                Integer seq = dim.getKey();
                String dimkey = DIM_PRE+seq;
                Map<String,Object> dimval = dim.getValue();
                String relcolumn = (String) dimval.get("relcolumn");
                
                // Each dimension's value is read from the "dim" + sequence key and written to its
                // relcolumn. That cell is then disabled for the row, so picked dimensions cannot
                // be edited.
                model.setValue(relcolumn,attrs.get(dimkey),line);
                // 禁用维度字段
                view.setEnable(Boolean.FALSE, line, new String[]{relcolumn});
            }
            i ++ ;
        }
        handleSnData.clear();
    }
    
    /**
     * 批量生成序列号回调
     * @param e
     */
    private void closedBatchCreateSNCallback(final ClosedCallBackEvent e){
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        if(object == null){
            return;
        }
        if ("sbs_batchcreatesn".equals(actionId) && object instanceof Map) {
            // 获得父级界面
            IFormView mainView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            Map<String,Object> returnParam = (Map<String,Object>)object;
            // 增加主单据分录，子分录序号
            int seq = mainView.getModel().getEntryCurrentRowIndex("billentry") + 1;
            int afterentitySeq = mainView.getModel().getEntryCurrentRowIndex("afterentity") + 1;
            returnParam.put("seq",seq);
            returnParam.put("afterentitySeq",afterentitySeq);
            String entityType = mainView.getModel().getDataEntityType().getName();
            // 对不同类型的单据，设置从那个分录取值处理 
            if ("im_adjustbill".equals(entityType) || "im_assembbill".equals(entityType) || "im_disassemblebill".equals(entityType)) {
            	returnParam.put("subentryfield", "afterentity");
            }
            
            // 增加物料主数据，用于取编码规则
            returnParam.put("material", this.getModel().getValue("material"));
            
            DynamicObject mainEntity = mainView.getModel().getDataEntity(true);
            long time1 = System.currentTimeMillis();
            @SuppressWarnings("unchecked")
			List<String> snNums= (List<String>)kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getSnCodeNum", new Object[]{mainEntity,returnParam});
            long time2 = System.currentTimeMillis();
            int snNumsSize = snNums.size();
            // Logs how many serials came back and how many milliseconds the remote call took.
            logger.info(snNumsSize+"个序列号生成的时间："+(time2-time1)+"ms");
            // 模型开始赋值
            this.getModel().getDataEntity(true);
            this.getModel().beginInit();
            // 获取库存组织
            Object invorg = returnParam.get("invorg");
            
            int i = 0 ;
            // Generated serials fill blank rows first, then new rows. Only snnumber and invorg are
            // set here: unlike selection, no main-file id or dimension values are written.
            List<Integer> canFillLineIndexs = this.getCanFillLineIndexs(snNumsSize);
            for(String snNum : snNums){
                this.getModel().setValue("snnumber",snNum,canFillLineIndexs.get(i));
                // 赋值【库存组织】
                this.getModel().setValue("invorg",invorg,canFillLineIndexs.get(i));
                i++;
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }
    
    /**
     * 获取空白行的索引
     * @return
     */
    public List<Integer> getBlankEntryIndex(){
        List<Integer> blankEntryIndexs = new LinkedList<>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject entry : entries){
            String number = entry.getString("snnumber");
            if (number == null || number.trim().equals("")) {
                blankEntryIndexs.add(entry.getInt("seq") - 1);
            }
        }
        return blankEntryIndexs;
    }
    
    /**
     * 获取可填充的行索引
     * @param size 需要生成的序列号数量
     * @return
     */
    private List<Integer> getCanFillLineIndexs(int size){
        List<Integer> blankList = this.getBlankEntryIndex();
        // 还需要增加的数量
        int createLine = size - blankList.size();
        if(createLine > 0){
            int[] rows = getView().getModel().batchCreateNewEntryRow("entryentity", createLine);
            for(int row : rows){
                blankList.add(row);
            }
        }
        return blankList;
    }
    
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
        case "save": {
           this.beforeDoSave(e);
           break;
        }
        default:
            break;
        }
    }
    
    private void beforeDoSave(final BeforeDoOperationEventArgs e){
        // 保存前删除空行
        this.deleteEntryRow();
    }
    
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // 不允许删除状态为“已处理”的数据
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            DynamicObject entry = entrys.get(index);
            String handlestatus = entry.getString("handlestatus");
            if ("B".equals(handlestatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除状态为已处理的分录。", "BillSNRelationEditPlugin_2", "scmc-sbs-form", new Object[0]));
                e.setCancel(true);
                break;
            }
        }
    }
    
    /**
     * 删除序列号分录表中的空行
     */
    private void deleteEntryRow(){
        List<Integer> noDataRows = this.getBlankEntryIndex();
        if(noDataRows.size() ==0 ){
            return;
        }
        int[] rows = new int[noDataRows.size()];
        for(int j = 0 ;j<rows.length ;j++){
            rows[j] = noDataRows.get(j);
        }
        // 批量删除指定行
        this.getModel().deleteEntryRows("entryentity",rows);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] valueSet = e.getChangeSet();
        // 获取执行索引
        int index = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
        case "snnumber": { // 是snnumber
            this.relSpace(propName,index);
           this.changeSNNumber(e);
            break;
        }
        default:
            break;
        }
        if(dimcols.contains(propName)){
            this.relSpace(propName,index);
        }
    }
    
    /**
     * 处理序列号改变
     * @param e
     */
    private void changeSNNumber(PropertyChangedArgs e){
        ChangeData changeData = e.getChangeSet()[0];
        // 获取当前行索引
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        
        // 清空绑定的主档ID，等待查询
        this.getModel().setValue("snmainfileid", null,rowIndex);
        if(newValue == null || newValue.toString().trim().equals("")){
            // 空值移除掉
            putToNeedQueryMainFile(rowIndex,null);
        }else{
            putToNeedQueryMainFile(rowIndex,newValue.toString());
        }
    }
    
    /**
     * The pending lookups are stored in the page cache as a JSON map from serial number to row
     * index. A missing or blank entry starts a new map. A null serial removes every entry pointing
     * at the row, while a non-null serial is put, so a serial already present moves to the new
     * row.
     */
    private void putToNeedQueryMainFile(Integer rowIndex,String snnumber){
        String needQueryMainFileJson = this.getPageCache().get(NEED_QUERY_MAINFILE_SNNUMBER);
        // 将更改序列号的索引，保存到缓存中
        Map<String,Integer> map = null;
        if(needQueryMainFileJson == null || needQueryMainFileJson.trim().equals("")){
            map = new HashMap<>();
        }else{
            map = SerializationUtils.fromJsonString(needQueryMainFileJson, Map.class);
        }
        
        if(snnumber == null){
            // The cleared row's previous serial is found by its row index.
            map.values().removeIf(rowIndex::equals);
        }else{
            map.put(snnumber,rowIndex);
        }
        
        needQueryMainFileJson = SerializationUtils.toJsonString(map);
        this.getPageCache().put(NEED_QUERY_MAINFILE_SNNUMBER,needQueryMainFileJson);
    }
    
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 根据条件设置控制是否可录入
        List<RowDataEntity> entities = e.getRows();
        IFormView view = getView();
        entities.forEach(entry->{
            int rowIndex = entry.getRowIndex();
            DynamicObject entryObj = entry.getDataEntity();
            // 占用的主档ID
            DynamicObject snmainfileid = entryObj.getDynamicObject("snmainfileid");
            String handlestatus = entryObj.getString("handlestatus");
            // 如果要么序列号占用，要么已处理，禁用
            if(snmainfileid != null || "B".equals(handlestatus) ){
                view.setEnable(Boolean.FALSE, rowIndex, dimcols.toArray(new String[]{}));
            }
            
            if ("B".equals(handlestatus)) {
            	view.setEnable(Boolean.FALSE, rowIndex, new String[] {"snnumber", "remark"});
            }
        });
    }

    /**
     * 将全角空格替换为半角空格，并去除首尾空格
     * @param key
     * @param index
     */
    private void relSpace(String key, int index) {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = model.getEntryRowEntity("entryentity",index);
        String currentValue = dynamicObject.getString(key);
        if (currentValue != null) {
            currentValue = currentValue.replaceAll("　", " ").trim();
            // 将修改的数据应用到模型上
            model.beginInit();
            model.setValue(key, currentValue, index);
            model.endInit();
        }
    }
    
}
