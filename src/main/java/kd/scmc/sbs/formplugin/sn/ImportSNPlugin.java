/*
 * Imports serial numbers from an uploaded Excel sheet into the form's "entryentity" grid and, on
 * confirmation, either hands them back to the parent form or writes them as sbs_billsnrelation
 * records for a business bill. An upload triggers afterUpload, which parses the sheet through
 * loadXLSXFile, appends the rows and trims oversized values. The OK click then goes one of three
 * ways. In supplement mode it returns a DataSet joined with bd_snmainfile. For a single entry, it
 * saves a new relation or batch-inserts rows after the current maximum seq. For a whole bill, it
 * checks via sbs_snbillconfig that every referenced line has serial numbers enabled, groups rows
 * by material line number and saves one relation per parent entry. The paths share state through
 * the form's custom parameters and the parent view's model.
 */
package kd.scmc.sbs.formplugin.sn;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.lang.SNLang;

/**
 * 导入序列号插件
 */
public class ImportSNPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Entity of the material inventory record; its enableserial flag decides whether a bill line
     * may receive serial numbers.
     */
    public static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";
    public static final String ENABLESERIAL = "enableserial";
    private static final Log logger = LogFactory.getLog(ImportSNPlugin.class);

    /**
     * Hooks both buttons to click and registers this plugin on the uploaddata button, so
     * afterUpload runs once a file has been uploaded.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("downloadtpl");
        addClickListeners("btnok");
        Button uploaddata = this.getControl("uploaddata");
        uploaddata.addUploadListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter()
                .getCustomParams();
        String formId = (String) customParams.get("formId");
        // Only the downloadtpl branch uses this flag, to pick the template; the OK path reads
        // isimportbill instead.
        Boolean isimportline = (Boolean) model.getValue("isimportline");// 是否
        // 导入单行 true
        // 导入整单
        // false
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "downloadtpl":
                downExcelTpl(isimportline);
                break;
            case "btnok":
                // In supplement mode nothing is persisted here; the parent form receives the grid
                // data and decides what to do with it.
                if ("sbs_snsupplement".equals(formId)) {
                    // 序列号补录时，将导入结果返回父界面
                    returnImportSnResult();
                    break;
                }
                handleBtnokEvent(model);
                break;
            default:
                break;
        }

    }

    /**
     * Builds an in-memory DataSet of sn and note from the grid, then left-joins it with
     * bd_snmainfile rows of the material passed in the custom parameters. Each imported number
     * therefore carries the invorg of any matching master record. An empty grid sends the
     * empty-data message string to the parent instead of a DataSet, and the view stays open, so
     * the parent has to handle both kinds of return value.
     */
    private void returnImportSnResult() {
        Map<String, Object> customParams = this.getView().getFormShowParameter()
                .getCustomParams();
        DynamicObjectCollection import_entryentity = this.getModel()
                .getEntryEntity("entryentity");
        int count = import_entryentity.size();

        RowMeta snRowMeta = new RowMeta(
                new Field[] {new Field("sn", DataType.StringType),
                        new Field("note", DataType.StringType)});
        DataSetBuilder snRowMetaDsBuilder = Algo
                .create(this.getClass().getName())
                .createDataSetBuilder(snRowMeta);

        // Collects the same numbers used for the DataSet, so the master query can be narrowed with
        // an "in" filter.
        List<String> snList = new LinkedList<String>();
        if (count == 0) {
            this.getView().returnDataToParent(SNLang.importInfoIsEmpty());
            return;
        } else {
            for (DynamicObject dynamicObject : import_entryentity) {
                String sn = dynamicObject.getString("sn");
                String note = dynamicObject.getString("note");
                snRowMetaDsBuilder.append(new Object[] {sn, note});
                snList.add(dynamicObject.getString("sn"));
            }
        }
        DataSet importDataSet = snRowMetaDsBuilder.build();

        QFilter qfs = new QFilter("number", "in", snList);

        // Limits master records to the material of the calling line, so an equal number under
        // another material does not match.
        QFilter qfsMaterial = new QFilter("material.id", "=",
                customParams.get("material"));

        DataSet snMainDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "bd_snmainfile", "number,invorg",
                qfs.and(qfsMaterial).toArray(), null);

        // A left join keeps every imported row. For example, with imported A and B and a master
        // record only for A, A gets that record's invorg and B gets null. A number matched by
        // several master rows comes out once per match.
        DataSet joinedDataSet = importDataSet.leftJoin(snMainDataSet)
                .on("sn", "number")
                .select(new String[] {"sn", "note"}, new String[] {"invorg"})
                .finish();

        // The joined DataSet goes to the parent before the view closes; it is not closed here.
        this.getView().returnDataToParent(joinedDataSet);
        this.getView().close();
    }

    /**
     * isimportbill false writes only the single entry described by the custom parameters; true
     * distributes the rows over every saved entry of the parent bill.
     */
    private void handleBtnokEvent(IDataModel model) {
        Boolean isimportbill = (Boolean) model.getValue("isimportbill");// 是否
        // 导入整单
        // true
        // 导入本单
        // false
        if (!isimportbill) {
            // 1.导入本单
            importOneEntrySn(model);
        } else {
            // 2.导入整单
            importAllEntrySn(model);
        }
    }

    /**
     * Fills a relation header from the custom parameters. When billsnrelationid is absent it
     * builds and saves a whole new relation. Otherwise it appends rows straight into
     * t_sbs_billsqnrelation_e through SQL, and the header values set here are not used on that
     * path.
     */
    private void importOneEntrySn(IDataModel model) {
        Map<String, Object> customParams = this.getView().getFormShowParameter()
                .getCustomParams();
        DynamicObject sbs_billsnrelation = new DynamicObject(
                MetadataServiceHelper.getDataEntityType("sbs_billsnrelation"));
        sbs_billsnrelation.set("billtype", customParams.get("billtype"));
        sbs_billsnrelation.set("unit", customParams.get("unit"));
        sbs_billsnrelation.set("material", customParams.get("material"));
        sbs_billsnrelation.set("billid", customParams.get("billid"));
        sbs_billsnrelation.set("qty", customParams.get("qty"));
        sbs_billsnrelation.set("entryid", customParams.get("entryid"));
        sbs_billsnrelation.set("entrykey", customParams.get("entrykey"));
        Object org = customParams.get("invorg");
        DynamicObjectCollection sbs_billsnrelation_entryentity = sbs_billsnrelation
                .getDynamicObjectCollection("entryentity");
        DynamicObjectCollection import_entryentity = model
                .getEntryEntity("entryentity");
        int count = import_entryentity.size();
        if (count == 0) {
            this.getView().showTipNotification(SNLang.importInfoIsEmpty());
            return;
        } else {
            // The line quantity caps the row count. For example, qty 3 with 5 grid rows gives 3 <
            // 5, so the warning shows count 5 and qty 3 and nothing is saved. A null qty skips the
            // check.
            BigDecimal qty = sbs_billsnrelation.getBigDecimal("qty");
            if (qty != null && qty.compareTo(new BigDecimal(count)) < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("序列号数量[{0}]应小于或等于物料数量[{1}]。",
                                "SBS-W-027536", "scmc-sbs-form", count, qty));
                return;
            }
            // 判断是否存在 序列号关系ID 如果是新建的序列号传入ID为空
            if (customParams.get("billsnrelationid") == null) {
                // New relation: entries are numbered seq 1..count in grid order, each with handle
                // status "A" and the organization from the parameters.
                for (int i = 0; i < count; i++) {
                    DynamicObject newEntryEntity = sbs_billsnrelation_entryentity
                            .addNew();
                    newEntryEntity.set("snnumber", import_entryentity
                            .get(i).get("sn"));
                    newEntryEntity.set("invorg", org);
                    newEntryEntity.set("handlestatus", "A");
                    newEntryEntity.set("remark", import_entryentity
                            .get(i).get("note"));
                    newEntryEntity.set("seq", i + 1);
                }
                SaveServiceHelper
                        .save(new DynamicObject[] {sbs_billsnrelation});
                this.getView().returnDataToParent(SNLang.importSuccess());
                this.getView().close();
            } else {
                List<Object[]> sbsBillSqnrelationEDataList = new ArrayList<>(
                        count);
                long billsnrelationid = (long) customParams
                        .get("billsnrelationid");
                DataSet sbs_relation = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(), "sbs_billsnrelation",
                        "max(entryentity.seq)",
                        (new QFilter("id", "=", billsnrelationid)).toArray(),
                        null);
                // The aggregate yields one row; the max comes back as BigDecimal or Long depending
                // on the database, and any other value (such as null when there are no entries
                // yet) leaves the start at 0.
                Object maxSeq = sbs_relation.next().get(0);
                sbs_relation.close();
                int maxSeqInt = 0;
                if (maxSeq instanceof BigDecimal) {
                    maxSeqInt = ((BigDecimal) maxSeq).intValue();
                } else if (maxSeq instanceof Long) {
                    maxSeqInt = ((Long) maxSeq).intValue();
                }
                // Reserves one entry id per imported row so that every batch parameter set has its
                // own FENTRYID.
                long[] fentryIds = DB.genLongIds("t_sbs_billsqnrelation_e",
                        count);
                for (int i = 0; i < count; i++) {
                    // The parameter order must match the column list in getSbsBillSqnrelationESql:
                    // FID, FENTRYID, FSEQ, FSNNUMBER, FINVORG, FREMARK, FHANDLESTATUS. The
                    // pre-increment continues numbering, so a max seq of 4 with two rows writes
                    // seq 5 and 6.
                    List<SqlParameter> sqlParam = new ArrayList<>(7);
                    sqlParam.add(new SqlParameter(Types.BIGINT, billsnrelationid));
                    sqlParam.add(new SqlParameter(Types.BIGINT, fentryIds[i]));
                    sqlParam.add(new SqlParameter(Types.BIGINT, ++maxSeqInt));
                    sqlParam.add(new SqlParameter(Types.NVARCHAR,
                            import_entryentity.get(i)
                                    .get("sn")));
                    sqlParam.add(new SqlParameter(Types.BIGINT, org));
                    sqlParam.add(new SqlParameter(Types.NVARCHAR,
                            import_entryentity.get(i)
                                    .get("note")));
                    sqlParam.add(new SqlParameter(Types.NVARCHAR, "A"));
                    sbsBillSqnrelationEDataList.add(sqlParam
                            .toArray(new SqlParameter[sqlParam.size()]));
                }
                // The batch runs on the "im" route in one call; rows are written without going
                // through the entity save service.
                DB.executeBatch(new DBRoute("im"), this.getSbsBillSqnrelationESql(),
                        sbsBillSqnrelationEDataList);
                this.getView().returnDataToParent(SNLang.importSuccess());
                this.getView().close();
            }
        }
    }

    /**
     * Works on the parent view's bill. The entry key comes from the custom parameters, or defaults
     * to billentry. An empty parent entry list returns without any message.
     */
    private void importAllEntrySn(IDataModel model) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        String billtype = parentModel.getDataEntityType().getName();
        DynamicObject bill = parentModel.getDataEntity();
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entrykey");
        if (StringUtils.isBlank(entryKey)) {
            entryKey = "billentry";
        }
        DynamicObjectCollection parentModelEntryEntity = parentModel
                .getEntryEntity(entryKey);
        if (parentModelEntryEntity.size() == 0) {
            return;
        }
        // 1校验所有物料是否开启序列号
        try {
            // Business exceptions from the check pass through unchanged so their messages reach
            // the user; any other failure is logged and rewrapped as a business exception carrying
            // its message.
            checkMaterialEnableSn(billtype, bill, entryKey);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("校验启用序列号失败", e);
            throw new KDBizException(e.getMessage());
        }
        // 2. 为序列号关系单赋值
        Long parentBillId = (Long) parentModel.getDataEntity().getPkValue();
        DynamicObject org = getBillMainOrg(bill, billtype);
        // Maps each parent entry id to a one-element list holding the entry's seq and the bill's
        // main organization id. importSnInfoParam later matches imported rows to entries through
        // that seq.
        Map<Long, List<Map<String, Object>>> allEntrySerials = new HashMap<>(parentModelEntryEntity.size());
        // 获取序列号关系分录数据
        for (DynamicObject parentEntry : parentModelEntryEntity) {
            long entryid = (long) parentEntry.getPkValue();
            // Entries without a positive id are not yet saved, so they get no relation and rows
            // for their line numbers are dropped.
            if (entryid > 0L) {
                Integer seq = parentEntry.getInt("seq");
                List<Map<String, Object>> serialList = new ArrayList<>(1);
                Map<String, Object> serial = new HashMap<>(2);
                serial.put("seq", seq);
                serial.put("invorg", org != null ? org.getPkValue() : null);
                serialList.add(serial);
                allEntrySerials.put(entryid, serialList);
            }
        }
        if (!allEntrySerials.isEmpty()) {
            this.importSnInfoParam(billtype, parentBillId, entryKey, allEntrySerials, model);
        }
    }

    /**
     * 校验物料是否启用了序列号
     *
     * @param billtype 单据类型
     * @param bill     业务单据
     * @param entryKey 分录标识
     */
    private void checkMaterialEnableSn(String billtype, DynamicObject bill, String entryKey) {
        // 1.查找当前业务单据字段映射关系规则
        DynamicObject cfg = this.getSNBillConfigByBillId(billtype, entryKey, bill.getLong("id"));
        // Without a matching serial-number bill configuration, the fields to check cannot be
        // known, so the import is aborted.
        if (cfg == null) {
            // 未获取到业务单据对应的序列号服务配置，请检查。
            throw new KDBizException(
                    ResManager.loadKDString("未获取到符合条件的序列号服务配置，请检查。",
                            "SerialNumberOpUtil_4", "bos-ext-scmc"));
        }
        // 2.获取字段映射关系，包括物料、库存组织
        String materialInvCol = cfg.getString("materialcol");
        if (StringUtils.isNotBlank(materialInvCol)) {
            // Strips the entry prefix from the configured path. For example, "billentry.material"
            // with entryKey "billentry" gives indexOf 0, plus 9 plus 1, so the substring starts at
            // 10 and yields "material".
            materialInvCol = materialInvCol.substring(materialInvCol.indexOf(entryKey) + entryKey.length() + 1);
        }
        String materialCol = cfg.getString("materialmastercol");
        if (StringUtils.isNotBlank(materialCol)) {
            materialCol = materialCol.substring(materialCol.indexOf(entryKey) + entryKey.length() + 1);
        }
        //序列号主档的组织
        String invOrgCol = getOrgCol(cfg.getDynamicObjectCollection("snmainfentry"));
        // 3.校验物料是否启用序列号
        DynamicObjectCollection entries = this.getView().getParentView().getModel().getEntryEntity(entryKey);
        // Keyed by 1-based row position in the parent entry, the same numbering imported rows use
        // in materiallineno.
        Map<Integer, Boolean> entryEnableSNMap = new HashMap<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // 配置了物料库存档案字段时，直接按单行信息获取启用状态
            if (StringUtils.isNotBlank(materialInvCol)) {
                DynamicObject materialInvInfo = entry.getDynamicObject(materialInvCol);
                if (materialInvInfo != null
                        && BD_MATERIALINVENTORYINFO.equals(materialInvInfo.getDataEntityType().getName())) {
                    entryEnableSNMap.put(i + 1, materialInvInfo.getBoolean("enableserial"));
                }
            } else if (StringUtils.isNotBlank(materialCol) && StringUtils.isNotBlank(invOrgCol)) {
                // 配置了物料和库存组织维度信息时，查询物料库存档案中启用状态
                DynamicObject materialInfo = entry.getDynamicObject(materialCol);
                // The organization may live on the header or on the entry; getValueByName decides
                // by whether the configured column contains a dot.
                DynamicObject orgInfo = (DynamicObject) this.getValueByName(bill, entry, invOrgCol);
                if (materialInfo != null && orgInfo != null) {
                    // Finds the inventory record of this material master that is visible to the
                    // line's organization under base-data control rules.
                    QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue()).and(BaseDataServiceHelper
                            .getBaseDataFilter(BD_MATERIALINVENTORYINFO, (long) orgInfo.getPkValue()));
                    DynamicObject materialInvInfo = QueryServiceHelper.queryOne(BD_MATERIALINVENTORYINFO,
                            ENABLESERIAL,
                            qFilter.toArray());
                    if (materialInvInfo != null) {
                        entryEnableSNMap.put(i + 1, materialInvInfo.getBoolean("enableserial"));
                    }
                }
            }
        }
        // 4. 校验数据
        Set<Integer> errorIndexes = new HashSet<>(16);
        entries = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            int seq = entry.getInt("materiallineno");
            Boolean enableSN = entryEnableSNMap.get(seq);
            if (!(enableSN != null && enableSN)) {
                errorIndexes.add(seq);
            }
        }
        // 根据校验结果拼接提示语
        StringBuilder errorBuilder = new StringBuilder();
        for (Integer errorIndex : errorIndexes) {
            // Messages for all failing lines are concatenated into one exception, so the user sees
            // every bad line at once.
            errorBuilder.append(
                    ResManager.loadKDString("第{0}行物料为空或未启用序列号，不能导入序列号。", "SBS-E-135806",
                            "scmc-sbs-form", errorIndex));
        }
        if (errorBuilder.length() > 0) {
            throw new KDBizException(errorBuilder.toString());
        }
    }

    private void importSnInfoParam(String billType, Long parentBillId, String entryName,
                                   Map<Long, List<Map<String, Object>>> allEntrySerials, IDataModel model) {
        DynamicObjectCollection import_entryentity = model
                .getEntryEntity("entryentity");
        if (import_entryentity.size() == 0) {
            this.getView().showTipNotification(SNLang.importInfoIsEmpty());
            return;
        }
        // 获取导入序列号字段相关信息
        MainEntityType importSnMain = EntityMetadataCache.getDataEntityType("sbs_importsn");
        // Field list comes from metadata, so extra configured grid fields are carried along and
        // later copied onto relation entries.
        Map<String, IDataEntityProperty> entryentity = importSnMain.getAllEntities().get("entryentity").getFields();
        Map<Long, List<Map<String, Object>>> importEntryInfoMap = new HashMap<>(import_entryentity.size());
        //本次导入的分录值
        List<Map<String, Object>> importSnInfoList = new LinkedList<>();
        for (DynamicObject importEntry : import_entryentity) {
            Map<String, Object> infoMap = new LinkedHashMap<>(import_entryentity.size());
            for (Map.Entry<String, IDataEntityProperty> entry : entryentity.entrySet()) {
                infoMap.put(entry.getKey(), importEntry.get(entry.getKey()));
            }
            importSnInfoList.add(infoMap);
        }

        // 根据记录的已选分录和单行的行号匹配具体的序列号数据
        for (Map.Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {
            Long entryId = entrySerials.getKey();
            List<Map<String, Object>> value = entrySerials.getValue();
            for (Map<String, Object> stringObjectMap : value) {
                int seq = (Integer) stringObjectMap.get("seq");
                List<Map<String, Object>> newImportMap = new LinkedList<>();
                for (Map<String, Object> objectMap : importSnInfoList) {
                    int materiallineno = (Integer) objectMap.get("materiallineno");
                    // A row without a line number cannot be assigned to an entry, so the
                    // whole-bill import stops at the first such row it meets.
                    if (materiallineno == 0) {
                        throw new KDBizException(ResManager.loadKDString("导入整单序列号时，物料明细行必录，请取消后重新导入。", "ImportSNPlugin_0", "scmc-sbs-form"));
                    }
                    if (seq == materiallineno) {
                        // 行号匹配时，记录到对应分录下
                        newImportMap.add(objectMap);
                        // The same list object is put again on each match; an entry appears in the
                        // map only when at least one row matches it.
                        importEntryInfoMap.put(entryId, newImportMap); // importEntryInfoMap 存放：分录ID：序列号数据
                    }
                }
            }
        }
        // ____input    allEntrySerials:分录ID:行号信息
        //              importEntryInfoMap:分录ID：行号信息对应的具体序列号数据信息
        //             entryentity:导入的序列号动态字段
        insertBillSnRelation(billType, parentBillId, entryName, allEntrySerials, importEntryInfoMap, entryentity);
    }

    /**
     * Loads existing relations for the bill, entry key and listed entry ids, or creates one per
     * entry when none exists. It then appends one relation entry per imported row. Each new entry
     * gets status "A", the bill organization, sn, note and every other grid field by the same
     * name. All relations are saved in one call.
     */
    private void insertBillSnRelation(String billType, Long parentBillId, String entryName,
                                      Map<Long, List<Map<String, Object>>> allEntrySerials,
                                      Map<Long, List<Map<String, Object>>> importEntryInfoMap, Map<String, IDataEntityProperty> entryentity) {
        // These grid fields are written explicitly or are only used for matching, so the generic
        // copy below skips them.
        Set<String> standFilds = new HashSet<>(4);
        standFilds.add("sn");
        standFilds.add("materiallineno");
        standFilds.add("note");
        QFilter filter = new QFilter("billtype", "=", billType)
                .and("entrykey", "=", entryName).and("billid", "=", parentBillId)
                .and("entryid", "in", allEntrySerials.keySet());
        Map<Object, DynamicObject> billSNRelationsById = BusinessDataServiceHelper
                .loadFromCache("sbs_billsnrelation", filter.toArray());
        // Re-keys relations by entry id; if several relations exist for one entry, the last one
        // iterated is used.
        Map<Long, DynamicObject> billSNRelationsByEntryId = new HashMap<>(billSNRelationsById.size());
        for (DynamicObject billSNRelation : billSNRelationsById.values()) {
            Long entryId = billSNRelation.getLong("entryid");
            billSNRelationsByEntryId.put(entryId, billSNRelation);
        }
        List<DynamicObject> billSNRelationsForSave = new ArrayList<>(allEntrySerials.size());
        // 封装需要保存的数据
        for (Map.Entry<Long, List<Map<String, Object>>> entrySerials : allEntrySerials.entrySet()) {
            Long entryId = entrySerials.getKey();
            List<Map<String, Object>> serialList = entrySerials.getValue();
            DynamicObject billSNRelation = billSNRelationsByEntryId.get(entryId);
            if (billSNRelation == null) {
                billSNRelation = BusinessDataServiceHelper
                        .newDynamicObject("sbs_billsnrelation");
                billSNRelation.set("billtype", billType);
                billSNRelation.set("entrykey", entryName);
                billSNRelation.set("billid", parentBillId);
                billSNRelation.set("entryid", entryId);
            }
            DynamicObjectCollection sbs_billsnrelation_entryentity = billSNRelation
                    .getDynamicObjectCollection("entryentity");

            // serialList holds a single element from importAllEntrySn, so the rows of an entry are
            // appended once, using that element's organization.
            for (Map<String, Object> stringObjectMap : serialList) {
                // 根据分录ID取出本次导入的序列号数据
                List<Map<String, Object>> importInfo = importEntryInfoMap.get(entryId);
                if (importInfo != null) {
                    for (Map<String, Object> objectMap : importInfo) {
                        DynamicObject newEntryEntity = sbs_billsnrelation_entryentity.addNew();
                        newEntryEntity.set("handlestatus", "A");
                        newEntryEntity.set("invorg", stringObjectMap.get("invorg"));
                        newEntryEntity.set("snnumber", objectMap.get("sn"));
                        newEntryEntity.set("remark", objectMap.get("note"));
                        // 设置动态字段的值
                        for (Map.Entry<String, IDataEntityProperty> entry : entryentity.entrySet()) {
                            if (!standFilds.contains(entry.getKey())) {
                                newEntryEntity.set(entry.getKey(),
                                        objectMap.get(entry.getKey()));
                            }
                        }
                    }
                }
            }
            // Relations are added even when no imported row matched their entry, so such entries
            // are saved with their existing data.
            billSNRelationsForSave.add(billSNRelation);
        }
        // 保存数据
        if (!billSNRelationsForSave.isEmpty()) {
            SaveServiceHelper.save(billSNRelationsForSave.toArray(new DynamicObject[0]));
        }
        this.getView().returnDataToParent(SNLang.importSuccess());
        this.getView().close();
    }

    /**
     * Transfer bills of type im_transdirbill take the organization from outorg; every other bill
     * type uses org.
     */
    private static DynamicObject getBillMainOrg(DynamicObject bill, String billtype) {
        DynamicObject org;
        if ("im_transdirbill".equals(billtype)) {
            org = (DynamicObject) bill.get("outorg");
        } else {
            org = (DynamicObject) bill.get("org");
        }
        return org;
    }

    /**
     * Column order here fixes the order of the seven parameters built in importOneEntrySn.
     */
    private String getSbsBillSqnrelationESql() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO t_sbs_billsqnrelation_e (FID,FENTRYID,FSEQ,FSNNUMBER,FINVORG,FREMARK,FHANDLESTATUS");
        sb.append(" ) ");
        sb.append(" VALUES (?,?,?,?,?,?,?");
        sb.append(" ) ");
        return sb.toString();
    }

    /**
     * Only the first uploaded file is read. Afterwards each sn and note longer than its field's
     * maximum length is cut to that length and written back. For example, a limit of 50 and a
     * 60-character sn keeps the first 50 characters on row i.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0) {
            String fileUrl = urls[0].toString();
            this.loadXLSXFile(fileUrl);
        }
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        TextProp snProp = (TextProp) dataEntityType.findProperty("sn");
        TextProp noteProp = (TextProp) dataEntityType.findProperty("note");
        int snPropMaxLenth = snProp.getMaxLenth();
        int notePropMaxLenth = noteProp.getMaxLenth();
        DynamicObjectCollection import_entryentity = this.getModel()
                .getEntryEntity("entryentity");
        int count = import_entryentity.size();
        // Reached when the file produced no data rows or nothing was uploaded.
        if (count == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请上传数据文件后操作。",
                            "IM-W-174102", "scmc-sbs-form"));
            return;
        } else {
            for (int i = 0; i < count; i++) {
                String sn = (String) import_entryentity.get(i)
                        .get("sn");
                String note = (String) import_entryentity.get(i)
                        .get("note");
                int snLength = sn.length();
                int noteLength = note.length();

                if (snLength > snPropMaxLenth) {
                    sn = sn.substring(0, snPropMaxLenth);
                    this.getModel().setValue("sn", sn, i);
                }
                if (noteLength > notePropMaxLenth) {
                    note = note.substring(0, notePropMaxLenth);
                    this.getModel().setValue("note", note, i);
                }
            }
        }
    }

    private void loadXLSXFile(String fileUrl) {
        this.getView();

        ExcelReader reader = new ExcelReader();
        FileService service = FileServiceFactory.getAttachmentFileService();

        // 实际数据列表
        List<Map<Integer, String>> realData = new ArrayList<>();
        // 用于标识实际数据内容对应的列编码
        List<Map<Integer, String>> identifyMap = new ArrayList<>(4);
        Set<String> setSn = new HashSet<>();
        // Row number → serial number of rows skipped because the number already appeared earlier
        // in the sheet.
        Map<Integer, String> repeat = new HashMap<>();
        //序列号列的号码
        final int[] snSeq = {0};

        try (InputStream inputStream = service.getInputStream(fileUrl)) {
            reader.read(inputStream, new SheetHandler() {
                private boolean isOldModel = false;//是否为旧模板格式

                String imptFormId = null;

                @Override
                public void handleRow(ParsedRow parsedRow) {

                    // 获取序号
                    int rowNum = parsedRow.getRowNum() + 1;
                    // 当前为第一行，解析模板对应的表单标识。
                    if (rowNum == 1) {
                        Map<Integer, String> mapData = parsedRow.getData();
                        if (!mapData.isEmpty()) {
                            String value = mapData.get(snSeq[0]);
                            if (StringUtils.isNotBlank(value)) {
                                // The form identifier is taken as the text after the first '#'; a
                                // row 1 without it, or with nothing after it, is rejected as a
                                // wrong template.
                                String[] split = value.split("#");
                                if (split.length > 1) {
                                    imptFormId = split[1].trim();
                                }
                            }
                        }
                        if (StringUtils.isBlank(imptFormId)) {
                            throw new KDBizException(ResManager.loadKDString("序列号的导入模板格式错误，请下载正确的模板重新导入。", "SBS-E-116764", "scmc-sbs-form"));
                        }
                        return;
                    }
                    // 获取每行的数据实体
                    Map<Integer, String> mapData = null;

                    // 当前为第二行，跳过。
                    if (rowNum == 2) {

                    } else {
                        // 获取当前行的数据
                        mapData = parsedRow.getData();
                        if (!mapData.isEmpty()) {
                            String value = mapData.get(snSeq[0]);
                            // The identifier row must contain serialnumber and serialcomment. The
                            // whole-bill template im_serialnuminptnew must also contain
                            // materiallineno, which the whole-bill path needs to assign rows.
                            if (rowNum == 3) {
                                Set<String> colVals = new HashSet<>(mapData.values());
                                if (!colVals.contains("serialnumber") || !colVals.contains("serialcomment")) {
                                    throw new KDBizException(ResManager.loadKDString("序列号的导入模板格式错误，请下载正确的模板重新导入。", "SBS-E-116764", "scmc-sbs-form"));
                                }
                                if ("im_serialnuminptnew".equals(imptFormId) && !colVals.contains("materiallineno")) {
                                    throw new KDBizException(ResManager.loadKDString("序列号的导入模板格式错误，请下载正确的模板重新导入。", "SBS-E-116764", "scmc-sbs-form"));
                                }
                                if (StringUtils.isEmpty(value)) {
                                    return;
                                }
                                // Points the serial column at the cell labelled serialnumber, so
                                // later rows use the right column even if it is not the first.
                                for (Map.Entry<Integer, String> integerStringEntry : mapData.entrySet()) {
                                    // 标识
                                    if ("serialnumber".equals(integerStringEntry.getValue())) {
                                        snSeq[0] = integerStringEntry.getKey();
                                    }
                                }

                                // A '#' in the identifier cell marks the older layout. Newer
                                // templates carry one more descriptive row, which the check below
                                // skips at row 4.
                                isOldModel = value.contains("#"); // 列标识含#时为旧模板格式
                                identifyMap.add(mapData);
                            } else {

                                // Rows with an empty serial cell are ignored, so blank lines in
                                // the sheet add nothing.
                                if (StringUtils.isEmpty(value)) {
                                    return;
                                }
                                if (rowNum == 4 && !isOldModel) {
                                    return;
                                }
                                // 处理重复的行
                                int snNumber = 0;
                                for (Map<Integer, String> dataRowMap : identifyMap) {
                                    for (Map.Entry<Integer, String> integerStringEntry : dataRowMap.entrySet()) {
                                        // 标识
                                        if ("serialnumber".equals(integerStringEntry.getValue())) {
                                            snNumber = integerStringEntry.getKey();
                                        }
                                    }
                                }
                                // The first occurrence wins. If rows 5 and 8 both hold SN1, row 5
                                // is imported and row 8 is listed in repeat for the warning.
                                if (setSn.contains(mapData.get(snNumber))) {
                                    repeat.put(rowNum, mapData.get(snNumber));
                                    return;
                                }
                                setSn.add(mapData.get(snNumber));
                                realData.add(mapData);
                            }
                        }
                    }

                }
            });
        } catch (Exception e) {
            // Any failure, including a format error thrown by the handler, is rethrown as a
            // business exception carrying only the message.
            throw new KDBizException(e.getMessage());
        }

        this.getModel().getDataEntity(true);
        // Rows are created between beginInit and endInit, so the model builds them in one pass
        // rather than reacting to each value as it is set.
        this.getModel().beginInit(); // 开始初始化
        // 获取导入序列号字段相关信息
        MainEntityType importSnMain = EntityMetadataCache.getDataEntityType("sbs_importsn");
        Map<String, IDataEntityProperty> entryentity = importSnMain.getAllEntities().get("entryentity").getFields();

        TableValueSetter vs = new TableValueSetter();
        for (Map.Entry<String, IDataEntityProperty> entry : entryentity.entrySet()) {
            vs.addField(entry.getKey());
        }

        // Inverts the header row into identifier → column index, so each entry field can find its
        // column.
        Map<String, Integer> valueMap = new HashMap<>(3);
        for (Map<Integer, String> integerStringMap : identifyMap) {
            for (Map.Entry<Integer, String> integerStringEntry : integerStringMap.entrySet()) {
                valueMap.put(integerStringEntry.getValue(), integerStringEntry.getKey());
            }
        }

        // Builds one value array per data row in the setter's field order. sn reads the
        // serialnumber column, note reads serialcomment, and any other field reads the column
        // labelled with its own name.
        for (int i = 0; i < realData.size(); i++) {
            Object[] realDataValue = new Object[vs.getFields().size()];
            int j = 0;
            for (String field : vs.getFields()) {
                String identify; // 标识
                if ("sn".equals(field)) {
                    identify = "serialnumber";
                } else if ("note".equals(field)) {
                    identify = "serialcomment";
                } else {
                    identify = field;
                }
                if(StringUtils.isNotEmpty(identify)){
                    realDataValue[j] = realData.get(i).get(valueMap.get(identify));
                    j++;
                }

            }
            vs.addRow(realDataValue);
        }


        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        // Appends the rows to whatever the grid already holds; earlier uploads are not cleared
        // here.
        abstractFormDataModel.batchCreateNewEntryRow("entryentity", vs);

        this.getModel().endInit();
        this.getView().updateView("entryentity");

        // Lists each skipped row with its number and serial number, then the duplicate notice, in
        // a single tip.
        if (!repeat.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, String> map : repeat.entrySet()) {
                sb.append(SNLang.theSNLine(map.getKey(), map.getValue())).append(",");
            }
            sb.append(SNLang.hasRepeat());

            this.getView().showTipNotification(sb.toString(), 10000);
        }

    }

    /**
     * 下载excel模板
     *
     * @param isimportline 是否导入单行 true 导入单行 false 导入整单
     */
    private void downExcelTpl(Boolean isimportline) {
        // Single-line mode exports the im_serialnumimpttpl form with one template, and whole-bill
        // mode exports im_serialnuminptnew with another. Row 3 of the whole-bill template has to
        // carry materiallineno.
        String billFormId = "";
        Object templateId = null;
        if (isimportline) {
            billFormId = "im_serialnumimpttpl";
            templateId = "802615422636752896";
        } else {
            billFormId = "im_serialnuminptnew";
            templateId = "1574724221253198848";
        }

        String extendData = null;

        LocalDate now = LocalDate.now();

        DynamicObject templateData = null;

        String ctxPath = RequestContext.get().getClientFullContextPath();

        templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        String fileName = SNLang.prein() + templateData.get("name");

        String url;
        try {
            // Builds a client-relative export.do URL. The file name is the localized prefix, the
            // template name and _MMDD.xlsx, URL-encoded in UTF-8, so 5 March gives "_0305.xlsx".
            // The service app id is passed as routeappid.
            url = ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId
                    + "&formid=" + billFormId + "&plugin=" + "" + "&filename="
                    + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue())
                    + String.format("%02d", now.getDayOfMonth()) + ".xlsx", StandardCharsets.UTF_8.name())
                    + "&extenddata=" + extendData + "&routeappid="
                    + this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        // Queues the download on the client, and sending the form action pushes it out with the
        // current response.
        this.getView().download(url);
        this.getView().sendFormAction(this.getView());

    }

    /**
     * Tries the enabled configurations in ascending id order and returns the first whose bill
     * filter matches this bill id in the database. A configuration without a filter matches
     * whenever the bill exists, and a bill not yet in the database matches none.
     */
    private DynamicObject getSNBillConfigByBillId(String billtype, String entrytype, Long billid) {
        Collection<DynamicObject> cfgs = this.getSNBillConfig(billtype, entrytype);
        for (DynamicObject cfg : cfgs) {
            QFilter filter = new QFilter("id", "=", billid);
            QFilter cfgFilter = this.parseBillFilter(cfg.getString("billfilter"), billtype);
            if (cfgFilter != null) {
                filter.and(cfgFilter);
            }
            DynamicObject result = QueryServiceHelper.queryOne(billtype, "id", filter.toArray());
            if (result != null) {
                return cfg;
            }
        }
        return null;
    }

    private Collection<DynamicObject> getSNBillConfig(String billtype, String entrytype) {
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig",
                (new QFilter("srcbillobj", "=", billtype)).and("srcbillentry", "=", entrytype)
                        .and("enable", "=", Boolean.TRUE)
                        .toArray());
        // Sorts by primary key ascending; the sign of the difference gives the result, so the long
        // is never narrowed to an int.
        return cfgs.values().stream().sorted((cfg1, cfg2) -> {
            Long result = (long) cfg1.getPkValue() - (long) cfg2.getPkValue();
            return result > 0 ? 1 : result < 0 ? -1 : 0;
        }).collect(Collectors.toList());
    }

    /**
     * 解析对应业务单据的过滤条件
     *
     * @param jsonCondition 条件表达式的json字符串
     * @param billtype      业务单据类型
     */
    private QFilter parseBillFilter(String jsonCondition, String billtype) {
        // The stored condition is JSON for a FilterCondition and is turned into a QFilter against
        // the bill type's metadata. An empty condition returns null, which adds no restriction.
        if (jsonCondition != null && !jsonCondition.isEmpty() && billtype != null) {
            FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
            fb.buildFilter();
            return fb.getQFilter();
        }
        return null;
    }

    /**
     * 获取指定的值
     *
     * @param bill    单据数据
     * @param entry   分录数据
     * @param colName 字段名称
     */
    private Object getValueByName(DynamicObject bill, DynamicObject entry, String colName) {
        // A dotted name such as "billentry.invorg" reads "invorg" from the entry; an undotted name
        // reads the bill header.
        if (colName.contains(".")) {
            // 分录上的字段
            return entry.get(this.getPureKey(colName));
        } else {
            return bill.get(colName);
        }
    }

    /**
     * 获取过滤后的动态属性key值
     */
    private String getPureKey(String currentKey) {
        // 46 is the '.' character. "a.b.c" yields "c", and a key without a dot comes back
        // unchanged.
        if (kd.bos.util.StringUtils.isNotEmpty(currentKey) && currentKey.lastIndexOf(46) != -1) {
            return currentKey.substring(currentKey.lastIndexOf(46) + 1);
        }
        return currentKey;
    }

    /**
     * 获取序列号主档的组织字段名称
     *
     * @param snMainColEntry 序列号字段映射信息
     */
    public static String getOrgCol(DynamicObjectCollection snMainColEntry) {
        // Returns the source-bill column mapped to the master file's invorg field, or "" when no
        // mapping row exists. An empty result makes checkMaterialEnableSn skip the
        // material-plus-organization lookup.
        if (snMainColEntry == null || snMainColEntry.isEmpty()) {
            return "";
        }
        String invOrgCol = "";
        for (DynamicObject object : snMainColEntry) {
            if ("invorg".equals(object.getString("snmainfcol"))) {
                invOrgCol = object.getString("snmainfsrcbillcol");
                break;
            }
        }
        return invOrgCol;
    }
}
