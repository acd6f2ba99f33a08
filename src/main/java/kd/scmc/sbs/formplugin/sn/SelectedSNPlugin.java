/*
 * Runs a form where the user searches serial-number master records and picks some to hand back to
 * the form that opened it. On creation, afterCreateNewData reads the caller's custom parameters to
 * prefill organization, warehouse, location, lot number and allowed statuses, or a fixed
 * in-inventory status for the supplement call. It also stores the org and master file type ids in
 * the page cache for the query. Each configured serial dimension is added both as a non-persisted
 * text property on the entry entity and as a grid column named "dim" plus its sequence, so query
 * results can fill it. The Query button builds SQL over the master file, its last movement track
 * and its dimension entries, plus columns and conditions from extension plugins, and loads up to
 * MAX_SELECT_RECORDS rows. Confirm returns the selected rows keyed by serial number.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.common.consts.SNMainFileStatusAssistantConsts;
import kd.scmc.sbs.common.util.FormUtil;
import kd.sdk.scmc.sbs.extpoint.ISbsSelectSNExpand;

import org.apache.commons.lang3.StringUtils;

/**
 * 选择序列号表单 插件
 *
 */
public class SelectedSNPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Prefix for dynamic dimension keys, so sequence 3 gives "dim3". The same key is used as the
     * SQL column alias, the entry property, the grid column and the returned attribute name, so
     * all of them must stay in step.
     */
    private static String DIM_PRE = "dim";
    /**
     * Dimension definitions keyed by sequence; each value carries "name" (column caption) and "id"
     * (dimension item id used in the SQL join). They are read once per plugin instance, and entity
     * type, grid, query and return all iterate this same map.
     */
    private Map<Integer, Map<String, Object>> dims = SNBillConfigHelper.getSndims();
    /**
     * 为 true 时，出库类单据（invflu 为 2 或 3）的组织默认填入业务组织，否则填入库存组织
     */
    private static boolean DEFCURORG_OUTBILL = false;
    /**
     * 单次查询返回的最大记录数
     */
    private static int MAX_SELECT_RECORDS = 5000;

    /**
     * Only snstatushead is handled in beforeF7Select; the F7 listener on org has no branch there.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("query", "cancel", "confirm");
        FormUtil.addF7Listener(this, "snstatushead", "org");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // When dimensions exist, sends a replacement column definition for entryentity that
        // includes the dynamic dim columns. With no dimensions, the designed grid is left
        // unchanged.
        super.loadCustomControlMetas(e);
        if (!dims.isEmpty()) {
            FormShowParameter parameter = (FormShowParameter) e.getSource();
            EntryAp entryAp = createDynamicEntryAp(parameter);
            if (entryAp != null) {
                Map<String, Object> mapEntry = new HashMap<>(2);
                mapEntry.put("id", "entryentity");
                mapEntry.put("columns", entryAp.createControl().get("columns"));
                e.getItems().add(mapEntry);
            }
        }
    }

    /**
     * Reads the runtime form and entity metadata for the form being shown and finds the control
     * keyed entryentity. It then appends one text column per dimension to that control's items.
     * Returns null when no such control exists, and the caller then adds nothing.
     */
    private EntryAp createDynamicEntryAp(FormShowParameter parameter) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        FormMetadata formMeta = (FormMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        formMeta.bindEntityMetadata(entityMetadata);
        EntryAp entryAp = null;
        for (ControlAp<?> ap : formMeta.getItems()) {
            if (StringUtils.equals(ap.getKey(), "entryentity")) {
                entryAp = ((EntryAp) ap);
                break;
            }
        }
        if (entryAp != null) {
            List<ControlAp<?>> entryItems = entryAp.getItems();
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer seq = dim.getKey();
                String dimkey = DIM_PRE + seq;
                Map<String, Object> dimval = dim.getValue();
                String name = (String) dimval.get("name");

                EntryFieldAp fieldAp = new EntryFieldAp();
                fieldAp.setId(dimkey);
                fieldAp.setKey(dimkey);
                fieldAp.setName(new LocaleString(name));
                // Marks the column to raise update events, like the designed columns.
                fieldAp.setFireUpdEvt(true);
                TextField field = new TextField();
                field.setId(dimkey);
                field.setKey(dimkey);
                field.setName(new LocaleString(name));
                fieldAp.setField(field);
                entryItems.add(fieldAp);
            }
        }
        return entryAp;
    }

    /**
     * Supplies the data model with a clone of the original entity type that carries one text
     * property per dimension. Without these properties, batchCreateNewEntryRow could not store the
     * dim values and returnSelectedResult could not read them back. With no dimensions, the
     * default type is used.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (dims.isEmpty()) {
            super.getEntityType(e);
            return;
        }
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as a KDException carrying the clone error's message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetas", exp.getMessage()));
        }
        for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
            Integer seq = dim.getKey();
            String dimkey = DIM_PRE + seq;
            Map<String, Object> dimval = dim.getValue();
            String name = (String) dimval.get("name");

            registDynamicProps(newMainType, dimkey, name);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers the dimension as a simple text property on entryentity of the cloned type.
     * setDbIgnore(true) keeps it out of persistence, since the value only comes from the query's
     * join.
     */
    private void registDynamicProps(MainEntityType newMainType, String dimkey, String name) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        TextProp textProp = new TextProp();
        textProp.setName(dimkey);
        textProp.setDisplayName(new LocaleString(name));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Uses the billtype parameter to choose the path. A supplement request fixes org and status
     * through handleInfo. Any other bill reads its serial config to get the allowed statuses, the
     * inventory direction (invflu) and the master file type.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String billtype = (String) customParams.get("billtype");
        if ("sbs_snsupplement".equals(billtype)) {
            // 处理序列号补录的请求
            handleInfo();
        } else {
            Long billid = (Long) customParams.get("billid");
            String entrytype = (String) customParams.get("entrykey");
            // 序列号单据配置
            DynamicObject cfg = SNBillConfigHelper.getSNBillConfigByBillId(billtype, entrytype, billid);
            Set<String> allowsnstatus = getSNBillCfgSntatus(cfg);
            String invflu = null;
            // 未取到单据配置时使用的默认主档类型
            long mastertypeid = 1401417099242528768L;
            if (cfg != null) {
                invflu = cfg.getString("invflu");
                mastertypeid = cfg.getDynamicObject("masterfiletype").getLong("id");
            }
            // Runs even without a config, in which case the stored allowed-status string is empty.
            setDefaultSnstatus(allowsnstatus);
            // 处理单据的信息
            handleBillInfo(invflu, mastertypeid);
        }
    }

    /**
     * The supplement path. The org comes from the invorg parameter and the status is locked to
     * in-inventory, so the query only finds in-stock serials of that org. invorg is required here,
     * because its toString is cached without a null check.
     */
    private void handleInfo() {
        // 如果是补录的话，获取传递的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 扫描的组织
        Object invorg = customParams.get("invorg");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(invorg, "bos_org");
        this.getModel().setValue("org", org);
        // 补录时序列号状态固定为在库，且不可修改
        this.getModel().setValue("snstatushead", SNMainFileStatusAssistantConsts.SN_STATUS_IN_INV_ID);
        this.getView().setEnable(Boolean.FALSE, new String[]{"snstatushead"});
        this.getPageCache().put("org", invorg.toString());
        this.getPageCache().put("mastertypeid", String.valueOf(1401417099242528768L));
    }

    /**
     * Stores the allowed status codes as one comma-joined string, for example {"A","B"} becomes
     * "A,B". The query and the status F7 both split it on commas.
     */
    private void setDefaultSnstatus(Set<String> allowsnstatus) {
        IDataModel model = this.getModel();
        model.setValue("allowsnstatus", StringUtils.join(allowsnstatus, ','));
    }

    /**
     * Prefills the header from the caller. Warehouse and location are copied only when invflu is
     * "2" or "3". The org is written to bizorg only when DEFCURORG_OUTBILL is true for those
     * directions; as the flag is initialised false, it goes to org. The page cache keeps the org
     * id in every case where one was passed.
     */
    private void handleBillInfo(String invflu, long mastertypeid) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        // 扫描的组织
        Object orgid = customParams.get("invorg");
        // 扫描的仓库
        Object warehous = customParams.get("curwarehous");
        Object location = customParams.get("curlocation");
        // 批号默认填入
        Object lotnumber = customParams.get("lotnumber");
        if ("2".equals(invflu) || "3".equals(invflu)) {
            model.setValue("curwarehous", warehous);
            model.setValue("curlocation", location);
        }
        if (orgid != null) {
            if (DEFCURORG_OUTBILL && ("2".equals(invflu) || "3".equals(invflu))) {
                model.setValue("bizorg", orgid);
            } else {
                model.setValue("org", orgid);
            }
            this.getPageCache().put("org", orgid.toString());
        }
        model.setValue("lotnumberhead", lotnumber);
        this.getPageCache().put("mastertypeid", String.valueOf(mastertypeid));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case "query":
                // Clears the grid before querying, because querySnMainAndTrack only clears and
                // reloads it when rows are found; a search with no hits would otherwise leave the
                // previous results.
                this.getModel().deleteEntryData("entryentity");
                querySnMainAndTrack();
                break;
            case "cancel":
                this.getView().close();
                break;
            case "confirm":
            	returnSelectedResult();
                break;
            default:
                break;
        }
    }

    /**
     * 查询序列号主档
     */
    private void querySnMainAndTrack() {
        // Builds one SQL statement and loads its rows into entryentity. Ids from base-data fields
        // and the page cache are appended into the text directly. User-typed serial and lot values
        // go into params as ? placeholders, in the same order as their placeholders appear.
        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object form = customParams.get("formId");
        StringBuilder filter = new StringBuilder();
        StringBuilder sql = new StringBuilder();
        // 用户输入的过滤值以参数方式传入
        List<Object> params = new ArrayList<>();
        // For supplement requests, keeps only master files whose final audit trail id is 0. For
        // such rows the joins to the track find nothing, so the t2 columns are null.
        if ("sbs_snsupplement".equals(form)) {
            filter.append(" t.ffinalaudittrailid = 0 and ");
        }
        // 未被单据占用
        filter.append(" t.foccupybillid = 0 ");
        // Depends on afterCreateNewData having cached mastertypeid.
        filter.append(" and t.fmasterfiletypeid = ").append(this.getPageCache().get("mastertypeid"));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A missing org or an org with primary key 0 means no org filter.
        if (org != null && !org.getPkValue().equals(0L)) {
            filter.append(" and t.finvorgid = ").append(org.getPkValue());
        }
        // 序列号补录对物料进行判断
        Object materialId = customParams.get("material");
        // For supplements the material parameter is compared directly with t.fmaterialid.
        // Otherwise it is an inventory-info id, which is first resolved to its masterid so it
        // matches the master file's material column.
        if ("sbs_snsupplement".equals(form)) {
            filter.append(" and t.fmaterialid = ").append(materialId);
        } else if (materialId != null) {
            DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(materialId, "bd_materialinventoryinfo",
                    "id,name,number,masterid");
            long masterid_id = materialObj.getLong("masterid_id");
            filter.append(" and t.fmaterialid = ").append(masterid_id);
        }
        String lotnumberhead = (String) this.getModel().getValue("lotnumberhead");
        if (!lotnumberhead.isEmpty()) {
            filter.append(" and t.flotnumber = ?");
            params.add(lotnumberhead);
        }
        String snFrom = (String) this.getModel().getValue("snfrom");
        // Several space-separated "from" values (see handleSnFromChangeEvent) are a list of serials.
        String[] froms = snFrom.trim().split("\\s+");
        if (froms.length > 1) {
            filter.append(" and t.fnumber in(");
            for (int i = 0; i < froms.length; i++) {
                filter.append(i > 0 ? ",?" : "?");
                params.add(froms[i]);
            }
            filter.append(")");
        } else if (!snFrom.isEmpty()) {
            filter.append(" and t.fnumber >= ?");
            params.add(snFrom);
        }
        // Upper bound, compared as a string: from SN001 to SN010 gives "t.fnumber >= ? and
        // t.fnumber <= ?". snto is cleared and disabled whenever snfrom holds several values, so
        // it never combines with the IN list from the UI.
        String snTo = (String) this.getModel().getValue("snto");
        if (!snTo.isEmpty()) {
            filter.append(" and t.fnumber <= ?");
            params.add(snTo);
        }

        // The business org is matched against the keeping org of the last movement track, not the
        // master file's inventory org.
        DynamicObject curbizorg = (DynamicObject) this.getModel().getValue("bizorg");
        if (curbizorg != null && !curbizorg.getPkValue().equals(0L)) {
            filter.append(" and t2.fkeeporgid = ").append(curbizorg.getPkValue());
        }
        DynamicObject curwarehous = (DynamicObject) this.getModel().getValue("curwarehous");
        if (curwarehous != null && !curwarehous.getPkValue().equals(0L)) {
            filter.append(" and t2.fwarehouseid = ").append(curwarehous.getPkValue());
        }
        DynamicObject curlocation = (DynamicObject) this.getModel().getValue("curlocation");
        if (curlocation != null && !curlocation.getPkValue().equals(0L)) {
            filter.append(" and t2.flocationid = ").append(curlocation.getPkValue());
        }
        // 序列号状态 为一个下拉基础资料，目前只能单选
        DynamicObject snstatus = (DynamicObject) this.getModel().getValue("snstatushead");
        if (snstatus != null) {
            // 为一个资料代号，此处依然翻译成对应的枚举字符串值然后进行filter
            String status = SNMainFileStatusAssistantConsts.transferSnStatus(snstatus.getString("number"));
            filter.append(" and t.fsnstatus = ").append("'").append(status).append("'");
        } else {
            String allowsnstatusStr = (String) this.getModel().getValue("allowsnstatus");
            String[] allowsnstatus = allowsnstatusStr.split(",");
            // 默认查询允许SN状态
            if (allowsnstatus.length > 0) {
                filter.append(" and t.fsnstatus in(");
                int index = 0;
                for (String allowstatus : allowsnstatus) {
                    if (index > 0) {
                        filter.append(',');
                    }
                    filter.append('\'').append(allowstatus).append('\'');
                    index++;
                }
                filter.append(")");
            }
        }
        // 扩展参数过滤条件
        String expandFilter = getExpandWhere(view);
        if (expandFilter != null && !expandFilter.isEmpty()) {
        	filter.append(expandFilter);
        }

        List<Map<String, String>> selectMaps = getExpandSelectMaps(view);
        StringBuilder dimpropsql = new StringBuilder();
        StringBuilder dimtablesql = new StringBuilder();
        // 每个序列号维度关联一次维度分录，取其维度编码作为动态列
        if (!dims.isEmpty()) {
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer seq = dim.getKey();
                Map<String, Object> dimval = dim.getValue();
                Long id = (Long) dimval.get("id");

                dimpropsql.append(",d").append(seq).append(".fsndimnumber as ").append(DIM_PRE).append(seq);
                dimtablesql.append(" left join t_bd_sndimensionentry d").append(seq).append(" on d").append(seq)
                        .append(".fid=t.fid and d").append(seq)
                        .append(".fsndimitem = ").append(id);
            }
        }

        // 字段查询代码
        sql.append("select top ").append(MAX_SELECT_RECORDS)
                .append(" t.fid as snmainfileid,t.finvorgid,t.fnumber,t.fmaterialid,t.flotnumber,t.fsnstatus,t.fbillid,t2.fkeeporgid,t2.fwarehouseid,t2.flocationid");
        // Extension columns are aliased ext1, ext2 and so on in list order. Columns for
        // bd_snmovetrack read from the track alias t2, and all others read from the master file
        // alias t.
        int extSelectIndex = 1;
        for (Map<String, String> selectMap : selectMaps) {
            String entity = selectMap.get("entity");
            String tablePre = "t.";
            if ("bd_snmovetrack".equals(entity)) {
                tablePre = "t2.";
            }
            String selectcol = selectMap.get("selectcol");
            sql.append(',').append(tablePre).append(selectcol).append(" as ext").append(extSelectIndex);
            extSelectIndex += 1;
        }
        sql.append(dimpropsql)
                .append(" from t_bd_snmainfile t ")
                .append("left join t_bd_snmovetrack_rel r on t.ffinalaudittrailid = r.fid ")
                .append("left join t_bd_snmovetrack t2 on r.ftrackid = t2.fid ")
                .append(dimtablesql)
                .append(" where").append(filter);
        // Runs on the sys route with the collected parameters. try-with-resources closes the
        // DataSet even if loading fails.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql.toString(), params.toArray())) {
            if (dataSet.hasNext()) {
                model.deleteEntryData("entryentity");
                // 开始一个初始化，分录新增行
                model.beginInit();
                // The field order here fixes the column index of every value in rowitems: nine
                // fixed fields, then the dims in keySet order, then each extension returncol in
                // list order.
                TableValueSetter vs = new TableValueSetter();
                vs.addField("snmainfileid");
                vs.addField("invorg");
                vs.addField("serialnum");
                vs.addField("snmaterial");
                vs.addField("lotnum");
                vs.addField("curbizorg");
                vs.addField("snumstatus");
                vs.addField("whouse");
                vs.addField("locations");
                for (Integer seq : dims.keySet()) {
                    String dimkey = DIM_PRE + seq;
                    vs.addField(dimkey);
                }
                for (Map<String, String> selectMap : selectMaps) {
                    String returncol = selectMap.get("returncol");
                    vs.addField(returncol);
                }
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Sized to match the fields above. With 2 dimensions and 1 extension column it
                    // has 12 slots: 0 to 8 fixed, 9 and 10 for dim values, 11 for ext1.
                    Object[] rowitems = new Object[9 + dims.size() + selectMaps.size()];
                    rowitems[0] = row.getLong("snmainfileid");
                    rowitems[1] = row.getLong("finvorgid");
                    rowitems[2] = row.getString("fnumber");
                    rowitems[3] = row.getLong("fmaterialid");
                    rowitems[4] = row.getString("flotnumber");
                    // curbizorg is filled from the track's keeping org, and snumstatus holds the
                    // raw status code.
                    rowitems[5] = row.getLong("fkeeporgid");
                    rowitems[6] = row.getString("fsnstatus");
                    rowitems[7] = row.getLong("fwarehouseid");
                    rowitems[8] = row.getLong("flocationid");
                    int i = 9;
                    for (Integer seq : dims.keySet()) {
                        String dimkey = DIM_PRE + seq;
                        rowitems[i] = row.getString(dimkey);
                        i++;
                    }
                    for (int j = 1; j <= selectMaps.size(); j++) {
                        String extcol = new StringBuilder("ext").append(j).toString();
                        rowitems[i] = row.get(extcol);
                        i++;
                    }
                    vs.addRow(rowitems);
                }
                model.batchCreateNewEntryRow("entryentity", vs);
                // 结束初始化
                model.endInit();
                this.getView().updateView("entryentity");

                // A count that reaches the SQL TOP limit may mean rows were cut off, so the user
                // is told only the first ones are shown. Exactly 5000 matches also shows this tip.
                if (vs.getCount() >= MAX_SELECT_RECORDS) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单次查询的记录过多,只返回前%d条结果。", "SelectedSNPlugin_2", "scmc-sbs-form", new Object[0]), MAX_SELECT_RECORDS));
                }

            }
        }
    }

    /**
     * Returns the selected rows to the parent as a LinkedHashMap keyed by serial number in
     * selection order. Each value holds invorg, snmainfileid and every dim value. A second
     * selected row with the same serial number replaces the first. With no selection, a
     * KDBizException is thrown and the form stays open.
     */
    private void returnSelectedResult() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int pageRow = entryGrid.getEntryData().getStartIndex();
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行分录。", "SelectedSNPlugin_1", "scmc-sbs-form", new Object[0]));
        }
        Map<String, Map<String, Object>> snAttrMap = new LinkedHashMap<>(selectRows.length);
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        for (int selectRow : selectRows) {
            // Selected indexes are absolute row numbers, while getDataEntitys holds only the
            // current page, so the page start is subtracted. For example, with a page start of 50,
            // row 52 maps to dataEntitys[2].
            DynamicObject dynamicObjects = dataEntitys[selectRow - pageRow];
            String sn = dynamicObjects.getString("serialnum");
            Long invorg = dynamicObjects.getDynamicObject("invorg").getLong("id");
            Map<String, Object> attrs = new HashMap<>(1 + dims.size());
            attrs.put("invorg", invorg);
            attrs.put("snmainfileid", dynamicObjects.getLong("snmainfileid"));
            for (Integer seq : dims.keySet()) {
                String dimkey = DIM_PRE + seq;
                String dimnum = dynamicObjects.getString(dimkey);
                attrs.put(dimkey, dimnum);
            }
            snAttrMap.put(sn, attrs);
        }
        this.getView().returnDataToParent(snAttrMap);
        this.getView().close();
    }


    /**
     * Only the first change in the set is handled, which matches single-field edits of snfrom and
     * snto.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        switch (key) {
            case "snfrom": {
                handleSnFromChangeEvent(newValue);
                break;
            }
            case "snto":
                handleSnToChangeEvent(newValue, oldValue);
                break;
            default:
                break;
        }
    }

    /**
     * Rejects several values separated by spaces in snto by restoring the old value and showing a
     * tip. A single value is stored trimmed, and an empty value is left untouched.
     */
    private void handleSnToChangeEvent(Object newValue, Object oldValue) {
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        String[] snToValueStrs = ((String) newValue).trim().split("\\s+");
        if (snToValueStrs.length > 1) {
            this.getModel().setValue("snto",oldValue);
            this.getView().showTipNotification(ResManager.loadKDString("序列号至不能填入多个以空格分开的值。", "SelectedSNPlugin_3", "scmc-sbs-form", new Object[0]));
            return;
        }else {
            this.getModel().setValue("snto",((String) newValue).trim());
        }

    }

    /**
     * Clearing snfrom also clears and re-enables snto. Several values switch the form to list
     * mode: snto is cleared and disabled, and the values are rejoined with single spaces and a
     * trailing space, so "  A   B" becomes "A B ". The query trims before splitting, so the
     * trailing space is harmless. A single value is trimmed and snto is re-enabled.
     */
    private void handleSnFromChangeEvent(Object newValue) {
        if (ObjectUtils.isEmpty(newValue)) {
            // 清空 序列号至的值
            this.getModel().setValue("snto", null);
            this.getView().setEnable(true, "snto");
        } else {
            String updateNewValue = ((String) newValue).trim();
            String[] froms = updateNewValue.split("\\s+");
            if (froms.length > 1) {
                this.getView().setEnable(false, "snto");
                this.getModel().setValue("snto", null);
                StringBuilder result = new StringBuilder();
                // 多个值以单个空格重新拼接
                for (int i = 0; i <= froms.length - 1; i++) {
                    result.append(froms[i]);
                    result.append(" ");
                }
                this.getModel().setValue("snfrom", result.toString());
            } else {
                this.getView().setEnable(true, "snto");
                this.getModel().setValue("snfrom", updateNewValue);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "snstatushead":
                beforeSelectSNStatus(e);
                break;
            default:
                break;
        }
    }


    /**
     * Limits the status F7 list to the base-data ids of the allowed status codes A to E. Any other
     * code is ignored, so an empty allowsnstatus leaves the id set empty.
     */
    private void beforeSelectSNStatus(BeforeF7SelectEvent e) {
        Set<Long> invStatus = new HashSet<>(5);
        String allowsnstatusStr = (String) this.getModel().getValue("allowsnstatus");
        String[] allowsnstatus = allowsnstatusStr.split(",");
        // 对状态进行过滤
        for (String status : allowsnstatus) {
            switch (status) {
                case "A":
                    invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_PENDING_IN_INV_ID);
                    break;
                case "C":
                    invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_PENDING_OUT_INV_ID);
                    break;
                case "B":
                    invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_IN_INV_ID);
                    break;
                case "D":
                    invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_OUT_INV_ID);
                    break;
                case "E":
                    invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_TRANS_OUT_INV_ID);
                    break;
                default:
                    break;
            }
        }
        QFilter filter = new QFilter("id", "in", invStatus);
        ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
        listFilterParameter.setFilter(filter);
    }

    /**
     * Without a bill config, an empty set is returned, and the stored allowed-status string
     * becomes "".
     */
    private static Set<String> getSNBillCfgSntatus(DynamicObject cfg) {
        if (cfg != null) {
            return SNBillConfigHelper.getSnstatus(cfg);

        }
        return Collections.emptySet();
    }
    
    /**
     * 获取扩展插件追加的查询列
     * @return 查询列定义列表（entity、selectcol、returncol）
     */
    private List<Map<String, String>> getExpandSelectMaps(IFormView view) {
        // Collects the query columns contributed by extensions under SCMC_SBS_SELECTSN_QUERY. Each
        // map gives the source entity, the selected column and the entry field (returncol) that
        // receives it.
        PluginProxy<ISbsSelectSNExpand> pluginProxy = PluginProxy.create(ISbsSelectSNExpand.class, "SCMC_SBS_SELECTSN_QUERY");
        List<Map<String, String>> allSelectMaps = new ArrayList<>();
        pluginProxy.callReplace(expand -> {
            List<Map<String, String>> selectMap = expand.getExpandSelectMaps(view);
            allSelectMaps.addAll(selectMap);
            return selectMap;
        });
        return allSelectMaps;
    }
    
    
    /**
     * 获取扩展插件追加的过滤条件
     * @return 扩展where语句
     */
    private String getExpandWhere(IFormView view) {
        // Wraps each non-blank extension condition as " and (cond)" and then maps entity prefixes
        // to table aliases: "bd_snmainfile.fnumber" becomes "t.fnumber", and the bd_snmovetrack
        // prefix becomes "t2.". replaceAll treats the dot as a regex wildcard, so it matches any
        // character after the entity name.
        PluginProxy<ISbsSelectSNExpand> pluginProxy = PluginProxy.create(ISbsSelectSNExpand.class, "SCMC_SBS_SELECTSN_QUERY");
        StringBuilder filterBuilder = new StringBuilder();
        pluginProxy.callReplace(expand -> {
            String filter = expand.getExpandWhere(view);
            if (filter != null && !filter.trim().isEmpty()) {
            	filterBuilder.append(" and (").append(filter).append(')');
            }
            return filter;
        });
        // 将扩展条件中的实体名转换为本查询的表别名
        return filterBuilder.toString().replaceAll("bd_snmainfile.", "t.").replaceAll("bd_snmovetrack.", "t2.");
    }
}
