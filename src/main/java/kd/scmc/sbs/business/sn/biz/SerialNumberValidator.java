/*
 * Checks the serial numbers bound to bill entry lines during submit and unaudit operations, and
 * records each problem against its bill, entry and line in a ValidateInfoLogger. A validator is
 * built either from bill ids or from one in-memory bill object. At build time it reads the serial
 * configuration, skips bills that a shared map marks as already handled for the same entry type,
 * and keeps only entry rows whose material has serial control enabled. validateExec then builds
 * one joined DataSet from bill-serial relations, the entry rows, serial master files, dimension
 * master files, history move tracks and material time-point settings. Submit checks walk that
 * DataSet to test for duplicates, material match, status, counter rules, track columns, counts and
 * source-bill membership. Unaudit checks compare each serial's occupying bill with the entry's
 * upstream chain.
 */
package kd.scmc.sbs.business.sn.biz;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusValidateHelper;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;

/**
 * One instance covers one configured entry type of one bill type for one operation. The entry rows
 * are loaded once in the constructor and reused by every check that validateExec runs.
 */
public class SerialNumberValidator {
	/**
	 * Alias prefix for track value columns read from the final audit track. These are later read
	 * back as row.get(TRKVAL_PRE + field).
	 */
	private static String TRKVAL_PRE = "tkv_";
	/**
	 * Alias prefix for the history track columns, used on resubmit to compare old track values
	 * with the current entry values.
	 */
	private static String TRK_PRE = "tk_";
	// 范围查询限制
	private static int CHECK_SNRANGE_LIMIT = 2000;
	/**
	 * validateExec throws when the sum of absolute base quantities over all loaded entry rows
	 * exceeds this value.
	 */
	private static int HANDLE_QTY_LIMIT = 100000;
	/**
	 * Dimension columns in the relation DataSet are named with this prefix plus the dimension
	 * sequence, for example dim1 or dim2.
	 */
	private static String DIM_PRE = "dim";
	/**
	 * 是否根据动态对象进行构造
	 */
	private boolean dynamicObjectMode = false;
	private DynamicObject cfg;
	private List<Long> billIds;
	private String operate;
	/**
	 * Shared between validators, keyed by entry type, with the ids of bills already processed as
	 * values. buildValidator updates it, so a later validator for the same entry type skips those
	 * bills.
	 */
	private Map<String, Set<Long>> hasHandleBillMap;
	private Set<Long> hasHandleBillIds;// 已处理,不再处理
	private Set<Long> handleBillIds;// 需要处理
	private DynamicObject billObj;// 从动态对象构造单据体时的单据对象,非该模式下为null
	private ValidateInfoLogger validateInfo;
	private Long masterfiletypeid;
	private String billtype;
	private String entrytype;
	private String entrypath;
	private String entrypathId;
	private String seqcol;
	private String materialcol;
	private String materialmastercol;
	private String invorgcol;
	private String lotnumcol;
	private String snbaseqtycol;
	// 基本数量的总和，用于批量操作的限制控制
	private int allbaseqty = 0;
	/**
	 * Operation attributes from the configuration. This class reads the keys snservices,
	 * snreqbill, allowempty and occupymove, and also passes the map to the status and counter
	 * helpers.
	 */
	private Map<String, Object> opeAttrMap;
	/**
	 * Maps a bd_snmovetrack field key to a bill entry column. Used to compare the final audit
	 * track with the current entry values.
	 */
	private Map<String, String> trackValMaps;
	private Map<String, Map<String, String>> trackValNames;
	/**
	 * Maps a bd_snmovetrack field key to a bill entry column. Used on resubmit to compare the
	 * history track with the current entry values.
	 */
	private Map<String, String> trackMaps;
	private Map<String, Map<String, String>> trackNames;
	/**
	 * Uniqueness scope codes: "1" inventory org, "2" material master, "3" lot number. They control
	 * the join keys and the parts of the uniqueness string.
	 */
	private Set<String> snUnqctrl;
	/**
	 * Keyed by dimension sequence. Each value holds "id" (the dimension item) and "sncheckrange"
	 * (a set of scope codes in the same form as snUnqctrl).
	 */
	private Map<Integer, Map<String, Object>> dims;
	/**
	 * Entry id mapped to its selected entry row, holding only serial-enabled rows. It is set to an
	 * empty map when no bill is left to handle, which makes validateExec return at once.
	 */
	private Map<Long, DynamicObject> billentriesMap;
	// 缓存基础资料物料的isoutputrequest,masterid->isoutputrequest
	private Map<Long, Boolean> isOutputRequestMaps = new HashMap<>();

	/**
	 * 根据单据id构造校验器
	 */
	public static SerialNumberValidator build(DynamicObject cfg, List<Long> billIds, String operate, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		// Callers pass the same hasHandleBillMap to every validator of one run, so each bill is
		// processed once per entry type.
		return new SerialNumberValidator(cfg, billIds, operate, hasHandleBillMap, validateInfo);
	}
	
	/**
	 * 根据动态对象构造校验器
	 */
	public static SerialNumberValidator buildBySingleDynamicObject(DynamicObject cfg, DynamicObject billObj, String operate, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		return new SerialNumberValidator(cfg, billObj, operate, hasHandleBillMap, validateInfo);
	}

	/**
	 * @param cfg
	 * @param billIds
	 * @param operate
	 * @param hasHandleBillMap
	 * @param validateInfo
	 */
	private SerialNumberValidator(DynamicObject cfg, List<Long> billIds, String operate, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		this.cfg = cfg;
		this.billIds = billIds;
		this.operate = operate;
		this.hasHandleBillMap = hasHandleBillMap;
		this.validateInfo = validateInfo;
		// Must run last, because buildValidator reads every field assigned above.
		buildValidator();
	}

	/**
	 * 动态对象模式下构造该对象
	 * 
	 * @param cfg
	 * @param billObj
	 * @param operate
	 * @param hasHandleBillMap
	 * @param validateInfo
	 */
	private SerialNumberValidator(DynamicObject cfg, DynamicObject billObj, String operate, Map<String, Set<Long>> hasHandleBillMap, ValidateInfoLogger validateInfo) {
		this.cfg = cfg;
		// The single primary key stands in as the id list, so the handled-bill bookkeeping and the
		// later relation and track queries work the same as in id mode.
		this.billIds = Collections.singletonList((Long) billObj.getPkValue());
		this.operate = operate;
		this.hasHandleBillMap = hasHandleBillMap;
		this.validateInfo = validateInfo;
		// Makes buildValidator take entry values from billObj instead of querying stored bill
		// rows.
		this.dynamicObjectMode = true;
		this.billObj = billObj;
		buildValidator();
	}

	/**
	 * 构造校验器
	 */
	private void buildValidator() {
		this.masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");// 序列主档类型
		this.billtype = cfg.getDynamicObject("srcbillobj").getString("number");// 单据类型
		// 单据体类型
		this.entrytype = cfg.getString("srcbillentry");
		this.entrypath = SNBillConfigHelper.getEntryPath(this.billtype, this.entrytype);
		// If the entry path were billentry, this gives billentry.id; it is used both as a select
		// column and as the key for reading the entry id.
		this.entrypathId = this.entrypath + ".id";
		this.opeAttrMap = SNBillConfigHelper.getCfgOpeAttrMap(this.cfg, this.operate);
		this.seqcol = this.entrypath + ".seq";
		this.materialcol = SNBillConfigHelper.getMaterialCol(this.cfg);
		this.materialmastercol = SNBillConfigHelper.getMaterialMasterCol(this.cfg);
		// 未配置物料主档字段时从物料字段推导
		if (StringUtils.isNotEmpty(this.materialcol) && StringUtils.isEmpty(this.materialmastercol)) {
			// For example, a material column named material yields material.masterid.
			this.materialmastercol = this.materialcol + ".masterid";
		}
		this.invorgcol = SNBillConfigHelper.getInvOrgSrcCol(this.cfg);
		this.lotnumcol = SNBillConfigHelper.getLotNumSrcCol(this.cfg);
		this.snbaseqtycol = SNBillConfigHelper.getSnBaseqtyCol(this.cfg);
		// getOrDefault returns a fresh set when nothing is stored. It is stored in the shared map
		// only at the end of this method, so the early return below leaves the map unchanged.
		this.hasHandleBillIds = this.hasHandleBillMap.getOrDefault(this.entrytype, new HashSet<Long>(this.billIds.size()));
		this.handleBillIds = new HashSet<Long>(this.billIds);
		// Example: billIds {1,2,3} with {2} already handled leaves {1,3} to process.
		this.handleBillIds.removeAll(this.hasHandleBillIds);
		// 所有单据已处理
		if (this.handleBillIds.isEmpty()) {
			// An empty map makes validateExec return immediately, and the track and dimension
			// fields stay unset.
			this.billentriesMap = Collections.emptyMap();
			return;
		}
		this.trackValMaps = SNBillConfigHelper.getSNTrackValMaps(this.cfg);
		this.trackValNames = SNBillConfigHelper.getSNTrackValColNames(this.cfg);
		this.trackMaps = SNBillConfigHelper.getSNTrackMaps(this.cfg);
		this.trackNames = SNBillConfigHelper.getSNTrackColNames(this.cfg);
		this.snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
		this.dims = SNBillConfigHelper.getSndims();
		// The same select list drives both modes, so rows built from the object match the shape of
		// rows returned by the query.
		String billSelectProps = buildBillSelectProps();
		DynamicObjectCollection billentries = null;
		if (this.dynamicObjectMode) {// 动态对象模式
			billentries = buildBillentriesFromSingleDynamicObj(billSelectProps);
		} else {// 单据id模式
			QFilter filter = buildBillFilter();// 过滤需要处理的单据及物料为开启序列号
			billentries = QueryServiceHelper.query(this.billtype, billSelectProps, filter.toArray());
		}
		// Sized from the query result before the emptiness check below.
		this.billentriesMap = new HashMap<Long, DynamicObject>(billentries.size());
		if (billentries == null || billentries.size() <= 0) {
			return;
		}
		// 过滤出开启了序列号的物料
		this.handleBillIds.clear();
		for (DynamicObject billentry : billentries) {
			Long billId = billentry.getLong("id");
			Long entryId = billentry.getLong(this.entrypathId);
			// Absolute values are summed, so entries with base quantities 5 and -3 add 8 toward
			// the limits. getInt drops any fraction.
			this.allbaseqty += Math.abs(billentry.getInt(this.snbaseqtycol));
			boolean enableSerial = false;
			// With a material column, enableserial is read from the cached
			// bd_materialinventoryinfo record of that id. Otherwise the inventory info is looked
			// up from the material master and the inventory org.
			if (StringUtils.isNotEmpty(this.materialcol)) {
				Long materialInvId = billentry.getLong(this.materialcol);
				DynamicObject materialInvInfo = BusinessDataServiceHelper.loadSingleFromCache(materialInvId, "bd_materialinventoryinfo", "enableserial");
				if (materialInvInfo != null) {
					enableSerial = materialInvInfo.getBoolean("enableserial");
				}
			} else {
				Long materialMasterId = billentry.getLong(this.materialmastercol);
				long invOrgId = billentry.getLong(this.invorgcol);
				DynamicObject materialInvInfo = SNBillConfigHelper.getMaterialInvInfo(materialMasterId, invOrgId);
				if (materialInvInfo != null) {
					enableSerial = materialInvInfo.getBoolean("enableserial");
				}
			}
			if (enableSerial) {
				// hasHandleBillIds may be the set already held in the shared map, so adding here
				// updates that map in place.
				this.hasHandleBillIds.add(billId);
				this.handleBillIds.add(billId);
				this.billentriesMap.put(entryId, billentry);
			}
		}
		// The set is put into the map only when the key is absent. When present, the map already
		// holds this same set object.
		if (!this.hasHandleBillMap.containsKey(this.entrytype)) {
			this.hasHandleBillMap.put(this.entrytype, this.hasHandleBillIds);
		}
	}

	/**
	 * 构造单据过滤器
	 * 
	 * @return
	 */
	private QFilter buildBillFilter() {
		// Limits the query to bills not yet handled by another validator for this entry type.
		QFilter filter = new QFilter("id", "in", this.handleBillIds);
		if (StringUtils.isNotEmpty(this.materialcol)) {
			// In material-column mode, serial control is filtered in the query itself. The
			// master-column mode checks it per row in buildValidator instead.
			filter.and(this.materialcol + ".enableserial", "=", true);
		}
		// An optional filter expression from the configuration, parsed against the bill type; null
		// means no extra condition.
		QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(this.cfg.getString("billfilter"), this.billtype);
		if (cfgFilter != null) {
			filter.and(cfgFilter);
		}
		return filter;
	}

	/**
	 * 获取单据使用到的动态列
	 * 
	 * @return
	 */
	private Set<String> getBillDynamicCols() {
		// The capacity counts the fixed columns plus both track maps. Being a set, it removes
		// columns that appear in more than one mapping.
		Set<String> selectSourceCols = new HashSet<String>((this.trackValMaps.size() + 6 + this.trackMaps.size()));
		selectSourceCols.add(this.seqcol);
		if (StringUtils.isNotEmpty(this.materialcol)) {
			selectSourceCols.add(this.materialcol);
		}
		selectSourceCols.add(this.invorgcol);
		// lotnumcol must not be null here, because isEmpty is called on it directly; an empty
		// value means no lot column is configured.
		if (!this.lotnumcol.isEmpty()) {
			selectSourceCols.add(this.lotnumcol);
		}
		selectSourceCols.add(this.snbaseqtycol);
		// 序列号轨迹值
		if (this.trackValMaps.size() > 0) {
			selectSourceCols.addAll(this.trackValMaps.values());
		}
		// 序列号轨迹结构
		selectSourceCols.addAll(this.trackMaps.values());
		// isinitbill is selected only for these two bill types, the only ones for which
		// validateSNMustInput reads it.
		if ("im_saloutbill".equals(this.billtype) || "im_purinbill".equals(this.billtype)) {
			selectSourceCols.add("isinitbill");
		}
		return selectSourceCols;
	}

	/**
	 * 构造单据体查询字段
	 * 
	 * @return
	 */
	private String buildBillSelectProps() {
		// The list starts with the bill id and the entry id, for example id,billentry.id, followed
		// by the dynamic columns.
		StringBuilder selectPropsBuilder = new StringBuilder("id");
		selectPropsBuilder.append(',').append(this.entrypathId);
		Set<String> selectSourceCols = getBillDynamicCols();
		selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
		if (StringUtils.isNotEmpty(this.materialmastercol)) {
			selectPropsBuilder.append(',').append(this.materialmastercol);
		}
		// 查询物料的isoutputrequest
		if (StringUtils.isNotEmpty(this.materialcol)) {
			// Aliased to a plain name, so the value sits on the row under isoutputrequest and not
			// under a dotted path.
			selectPropsBuilder.append(',').append(this.materialcol).append('.').append("isoutputrequest as isoutputrequest");
		}
		return selectPropsBuilder.toString();
	}

	/**
	 * 执行表单校验
	 */
	public void validateExec() {
		if (this.billentriesMap.isEmpty()) {
			return;
		}
		// 进行批量操作处理量校验
		if (this.allbaseqty > HANDLE_QTY_LIMIT) {
			throw new KDBizException(String.format(ResManager.loadKDString("序列号单次处理的数量不能超过%d,请分批处理。", "SerialNumberValidator_0", "scmc-sbs-form"), HANDLE_QTY_LIMIT));
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.billtype);
		// The entry display name is registered only when the entry type exists in the bill
		// metadata; otherwise messages go out without it.
		EntityType entrytypeObj = mainEntityType.getAllEntities().get(this.entrytype);
		if (entrytypeObj != null) {
			String entryName = entrytypeObj.getDisplayName().getLocaleValue();
			this.validateInfo.putEntryDisplayName(this.entrytype, entryName);
		}
		// Code "1" runs the submit checks and code "4" runs the unaudit checks. When both are set,
		// each builds its own DataSet, and try-with-resources closes it afterwards.
		List<String> snServicesList = (List<String>) opeAttrMap.get("snservices");
		// 校验提交流程
		if (snServicesList.contains("1")) {
			try (DataSet serialNumberDataSet = getBillSNDataSet(true)) {
				validateSNDataSubmit(serialNumberDataSet);
			}
		}
		// 校验反审核流程
		if (snServicesList.contains("4")) {
			try (DataSet serialNumberDataSet = getBillSNDataSet(false)) {
				validateSNDataUnaudit(serialNumberDataSet);
			}
		}
	}

	/**
	 * 构造序列号和物料联合校验数据集
	 * 
	 * @param issubmit
	 * @return
	 */
	private DataSet getBillSNDataSet(Boolean issubmit) {
		// In-memory table of one row per loaded entry; it is joined to the relation rows on entry
		// id.
		RowMeta billentryRowMeta = new RowMeta(new Field[] { new Field("billentryid", DataType.LongType), new Field("materialmasterid", DataType.LongType), new Field("materialid", DataType.LongType), new Field("invorgid", DataType.LongType), new Field("lotnum", DataType.StringType), new Field("entrylineseq", DataType.IntegerType) });
		DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
		// 收集单据序列号,批次及单据体信息
		Set<Long> materialmasterids = new HashSet<>(this.billentriesMap.size());
		Set<Long> materialids = new HashSet<>(this.billentriesMap.size());
		for (DynamicObject billentry : this.billentriesMap.values()) {
			Long billentryid = billentry.getLong(this.entrypathId);
			Long invorgid = billentry.getLong(this.invorgcol);
			Long materialmasterid = null;
			Long materialid = null;
			// 能获取物料主档id的情况
			if (StringUtils.isNotEmpty(this.materialmastercol)) {
				materialmasterid = billentry.getLong(this.materialmastercol);
				if (StringUtils.isEmpty(this.materialcol)) {
					// With only a master column configured, the material id is resolved from the
					// master id and the inventory org.
					materialid = SNBillConfigHelper.getMaterialInvInfoId(materialmasterid, invorgid);
				} else {
					materialid = billentry.getLong(this.materialcol);
				}
			} else {
				materialid = billentry.getLong(this.materialcol);
				// With only a material column configured, the master id is resolved from the
				// material id.
				materialmasterid = SNBillConfigHelper.getMaterialMasterId(materialid);
			}
			Integer entrylineseq = billentry.getInt(this.seqcol);
			String lotnum = null;
			if (!this.lotnumcol.isEmpty()) {
				lotnum = billentry.getString(this.lotnumcol);
			} else {
				lotnum = null;
			}
			// 批号处理成默认空格
			if (lotnum == null || lotnum.isEmpty()) {
				lotnum = " ";
			}
			materialmasterids.add(materialmasterid);
			// 物料id为0时isoutputrequest默认为false
			if(materialid.equals(0L)) {
				this.isOutputRequestMaps.put(materialmasterid, false);
			} else {
				materialids.add(materialid);
			}
			billentryDsBuilder.append(new Object[] { billentryid, materialmasterid, materialid, invorgid, lotnum, entrylineseq });
		}
		// 按物料查询isoutputrequest并缓存
		if(!materialids.isEmpty()) {
			// One batch query fills the cache keyed by master id, which validateSNMustInput later
			// reads for each entry.
			DynamicObjectCollection materialInvInfos = QueryServiceHelper.query("bd_materialinventoryinfo","id,masterid,isoutputrequest", new QFilter[] {new QFilter("id", "in", materialids)});
			if(materialInvInfos != null && !materialInvInfos.isEmpty()) {
				for(DynamicObject materialInvInfo :materialInvInfos) {
					this.isOutputRequestMaps.put(materialInvInfo.getLong("masterid"), materialInvInfo.getBoolean("isoutputrequest"));
				}
			}
		}
		
		DataSet billentryDataSet = billentryDsBuilder.build();
		// 单据序列号关系处理
		List<String> billSnRelationFixCols = Arrays.asList("billtype", "billid", "entrykey", "entryid", "srcbilltype", "srcbillid", "srcentrykey", "srcentryid", "srcisreq", "snnumber", "snrelentryid", "handlestatus");
		List<String> billSnRelationDimCols = new ArrayList<>(this.dims.size() + 1);
		List<String> billSnRelationCols = new ArrayList<>(billSnRelationFixCols.size() + this.dims.size());
		billSnRelationCols.addAll(billSnRelationFixCols);
		if (!this.dims.isEmpty()) {
			for (Integer dimseq : this.dims.keySet()) {
				billSnRelationDimCols.add(DIM_PRE + dimseq);
			}
		}
		billSnRelationCols.addAll(billSnRelationDimCols);
		// Relation rows for the narrowed bill set of this bill type and entry type, carrying one
		// column per configured dimension.
		DataSet billSnRelationDataSet = BillSNRelationHelper.getBillEntrySNRelationDataSet(this.handleBillIds, this.billtype, this.entrytype, this.dims);
		// The inner join keeps only relations whose entry is a loaded serial-enabled row. sninvorg
		// falls back to the entry org when the relation has none, for example 0 becomes the
		// entry's org 100. Rows without a line number are dropped.
		DataSet billSnRelWithMatDataSet = billSnRelationDataSet.join(billentryDataSet).on("entryid", "billentryid").select(billSnRelationCols.toArray(new String[billSnRelationCols.size()]), new String[] { "materialmasterid", "materialid", "invorgid", "lotnum", "entrylineseq", "case when sninvorg is null or sninvorg = 0 then invorgid else sninvorg end sninvorg" }).finish().filter("entrylineseq is not null");
		// 准备序列号校验用数据
		// 序列号号码数据
		Set<String> snumbers = new HashSet<String>(CHECK_SNRANGE_LIMIT);
		// 维度序列号号码集
		Map<Integer, Set<String>> dimnumbersMap = new HashMap<Integer, Set<String>>(dims.size());
		if (issubmit) {
			// Sets are keyed 1 to dims.size(), so the later get(seq) calls rely on the dims keys
			// being exactly those numbers.
			for (Integer i = 1; i <= this.dims.size(); i += 1) {
				dimnumbersMap.put(i, new HashSet<String>(CHECK_SNRANGE_LIMIT));
			}
		}
		// 范围查询数据填充,当范围查询数量大于指定数量时,不收集数据改为物料必要条件查询
		if (this.allbaseqty <= CHECK_SNRANGE_LIMIT) {
			// snnumber is added to the dimension column list only for this copy; the relation
			// column list was already built earlier.
			billSnRelationDimCols.add("snnumber");
			// copy() lets this pass read the rows while billSnRelWithMatDataSet is still consumed
			// by the joins below.
			try (DataSet copyDataSet = billSnRelWithMatDataSet.copy().select(billSnRelationDimCols.toArray(new String[billSnRelationDimCols.size()]))) {
				copyDataSet.forEach(row -> {
					snumbers.add(row.getString("snnumber"));
					if (issubmit) {
						for (Entry<Integer, Map<String, Object>> dim : this.dims.entrySet()) {
							Integer seq = dim.getKey();
							String dimkey = DIM_PRE + seq;
							String dimnum = row.getString(dimkey);
							if (dimnum != null && !dimnum.isEmpty()) {
								dimnumbersMap.get(seq).add(row.getString(dimkey));
							}
						}
					}
				});
			}
		}

		SqlBuilder snmainFileSqlBuilder = new SqlBuilder();
		// Selects master file identity, material, org, lot, final audit track, occupying bill and
		// entry, and status for each serial.
		snmainFileSqlBuilder.append("select ts.fid as mainfileid,ts.fnumber as mfsnnumber, ts.fmaterialid as mfmaterialid,ts.finvorgid as mfinvorg,ts.flotnumber as mflotnumber").append(
				",ts.ffinalaudittrailid as finalaudittrailid,ts.foccupybillid as occupybillid,ts.foccupybilltype as occupybilltype").append(",ts.foccupybillentryid as occupybillentryid,ts.foccupybillentrytype as occupybillentrytype,ts.fsnstatus as snstatus");
		if (this.trackValMaps.size() > 0) {
			// Track value columns come from the final audit track: master file to track relation
			// to track, each column aliased with the tkv_ prefix.
			String trkvalSelectProps = buildSnTrackSelectProps("tsm_f.", this.trackValMaps.keySet(), TRKVAL_PRE);// 获取序列号跟踪结构字段
			snmainFileSqlBuilder.append(trkvalSelectProps).append(" from t_bd_snmainfile ts").append(" left join t_bd_snmovetrack_rel tsr").append(" on ts.ffinalaudittrailid = tsr.fid").append(" left join t_bd_snmovetrack tsm_f").append(" on tsr.ftrackid = tsm_f.fid");
		} else {
			snmainFileSqlBuilder.append(" from t_bd_snmainfile ts");
		}
		// Only master files of the configured master file type are considered.
		snmainFileSqlBuilder.append(" where ").append("ts.fmasterfiletypeid = ?", this.masterfiletypeid);
		// 范围查询序列号,大批量数量下，将退化为物料必要条件查询
		if (this.allbaseqty <= CHECK_SNRANGE_LIMIT && snumbers.size() > 0) {
			snmainFileSqlBuilder.append(" and ");
			snmainFileSqlBuilder.appendIn("ts.fnumber", snumbers.toArray());
		}
		// 限制物料相同
		if (this.snUnqctrl.contains("2")) {
			snmainFileSqlBuilder.append(" and ");
			snmainFileSqlBuilder.appendIn("ts.fmaterialid", materialmasterids.toArray());
		}
		DataSet snMainFileDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmainFileSqlBuilder);
		// Left join on the serial number plus each configured scope. For example, controls
		// {"2","1"} match on number, material master and inventory org. Unmatched relation rows
		// keep a null mainfileid, which marks a new serial.
		JoinDataSet tempDataSet = billSnRelWithMatDataSet.leftJoin(snMainFileDataSet).on("snnumber", "mfsnnumber");
		for (String unqctrl : this.snUnqctrl) {
			// 限制物料相同
			if (unqctrl.equals("2")) {
				tempDataSet = tempDataSet.on("materialmasterid", "mfmaterialid");
			}
			// 限制组织
			if (unqctrl.equals("1")) {
				tempDataSet = tempDataSet.on("sninvorg", "mfinvorg");
			}
			// 限制批号
			if (unqctrl.equals("3")) {
				tempDataSet = tempDataSet.on("lotnum", "mflotnumber");
			}
		}
		// Keeps all relation columns and all master file columns; rows without a serial number are
		// dropped.
		billSnRelWithMatDataSet = tempDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), snMainFileDataSet.getRowMeta().getFieldNames()).finish().filter("snnumber is not null");
		// Unaudit needs only the occupying bill and entry already joined, so the dimension,
		// history and time-point joins are skipped.
		if (!issubmit) {
			return billSnRelWithMatDataSet;
		}
		// For each dimension, master files holding a dimension value of that item are joined by
		// the value. Columns carry the dimkey suffix, for example mfiddim1, and a non-zero
		// mfid<dimkey> means the value already exists.
		for (Entry<Integer, Map<String, Object>> dim : this.dims.entrySet()) {
			Integer seq = dim.getKey();
			String dimkey = DIM_PRE + seq;
			Map<String, Object> dimval = dim.getValue();
			Long dimid = (Long) dimval.get("id");
			Set<String> dimUnqctrls = (Set<String>) dimval.get("sncheckrange");
			StringBuilder dimSelects = new StringBuilder("id as mfid").append(dimkey).append(",material as mfmaterialid").append(dimkey).append(",invorg as mfinvorg").append(dimkey).append(",lotnumber as mflotnumber").append(dimkey).append(",sndimentity.sndimnumber as mfnumber").append(dimkey);
			QFilter dimFilter = new QFilter("sndimentity.sndimitem", "=", dimid);
			dimFilter.and("masterfiletype", "=", this.masterfiletypeid);
			Set<String> dimnums = dimnumbersMap.get(seq);
			// 限制维度物料相同
			if (dimUnqctrls.contains("2")) {
				// When material scope is set for the dimension, the query is restricted to the
				// materials of this batch.
				dimFilter.and("material", "in", materialmasterids);
			}
			// 维度范围查询序列号,大批量数量下，将退化为物料必要条件查询
			if (this.allbaseqty <= CHECK_SNRANGE_LIMIT && dimnums.size() > 0) {
				dimFilter.and("sndimentity.sndimnumber", "in", dimnums);
			}
			DataSet dimmainfDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_snmainfile", dimSelects.toString(), dimFilter.toArray(), "");
			JoinDataSet dimtempDataSet = billSnRelWithMatDataSet.leftJoin(dimmainfDataSet).on(dimkey, "mfnumber" + dimkey);
			for (String unqctrl : dimUnqctrls) {
				// 限制物料相同
				if (unqctrl.equals("2")) {
					dimtempDataSet = dimtempDataSet.on("materialmasterid", "mfmaterialid" + dimkey);
				}
				// 限制组织
				if (unqctrl.equals("1")) {
					// Dimension org matching uses the entry's invorgid, while the serial join
					// above uses sninvorg.
					dimtempDataSet = dimtempDataSet.on("invorgid", "mfinvorg" + dimkey);
				}
				// 限制批号
				if (unqctrl.equals("3")) {
					dimtempDataSet = dimtempDataSet.on("lotnum", "mflotnumber" + dimkey);
				}
			}
			// Only the found master file id of the dimension is added; the other aliased columns
			// are used just for joining.
			billSnRelWithMatDataSet = dimtempDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] { "mfid" + dimkey }).finish();
		}
		// 查询重提交时的历史轨迹计数(入库,出库,调拨入,调拨出)
		SqlBuilder snmoveTrackSqlBuilder = new SqlBuilder();
		// History tracks give the counter settings that were in force when a serial was bound
		// earlier, for comparison on resubmit.
		snmoveTrackSqlBuilder.append("select r.fid as relid,r.fsnmainfileid as his_snmainfile,t.fbillid as his_billid,t.fbillentryid as his_billentryid,t.fbillstatus as his_billstatus,").append("t.fincreaseinvcounter as his_increaseinvcounter,t.fsubstractinvcounter as his_substractinvcounter,t.ftraincreaseinvcounter as his_traincreaseinvcounter,t.ftrasubstractinvcounter as his_trasubstractinvcounter");
		if (this.trackMaps.size() > 0) {
			String trkSelectProps = buildSnTrackSelectProps("t.", this.trackMaps.keySet(), TRK_PRE);
			snmoveTrackSqlBuilder.append(trkSelectProps);
		}
		// Restricted to tracks of the narrowed bills whose own master file id is 0; the master
		// file is taken from the track relation instead.
		snmoveTrackSqlBuilder.append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid where ").appendIn("t.fbillid", this.handleBillIds.toArray()).append(" and t.fsnmainfileid = 0");
		DataSet snmoveTrackDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmoveTrackSqlBuilder);
		// Matched on master file, bill and entry, so each serial line gets the history of its own
		// binding, or nulls if none exists.
		billSnRelWithMatDataSet = billSnRelWithMatDataSet.leftJoin(snmoveTrackDataSet).on("mainfileid", "his_snmainfile").on("billid", "his_billid").on("entryid", "his_billentryid").select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), snmoveTrackDataSet.getRowMeta().getFieldNames()).finish();
		// 带上物料时点管控
		DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo", "id,sngentimepoint", new QFilter("masterid", "in", materialmasterids).and("enableserial", "=", true).toArray(), "");
		DataSet result = billSnRelWithMatDataSet.leftJoin(materialInvDataSet).on("materialid", "id").select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] { "sngentimepoint" }).finish();
		// Ordering by bill and entry keeps each entry's serial lines together when the submit
		// checks walk the rows.
		return result.orderBy(new String[] { "billid", "entryid" });
	}

	/**
	 * Builds a select fragment with a leading comma, so it can follow an existing column list. For
	 * prefix t., field x with alias fx, and prefix tk_, it gives ,t.fx as tk_x. Every key must be
	 * a field of bd_snmovetrack.
	 */
	private String buildSnTrackSelectProps(String tablepre, Set<String> cols, String colpre) {
		StringBuilder propsBuilder = new StringBuilder();
		Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
		cols.forEach(col -> {
			String dbCol = fieldTypes.get(col).getAlias();
			propsBuilder.append(',').append(tablepre).append(dbCol).append(" as ").append(colpre).append(col);
		});
		return propsBuilder.toString();
	}

	/**
	 * 提交校验序列号数据集
	 * 
	 * @param serialNumberDataSet
	 */
	private void validateSNDataSubmit(DataSet serialNumberDataSet) {
		// Counter settings of the current operation; on resubmit they are compared with the values
		// stored on the history track.
		InvCounterEntity invCounter = SNBillConfigHelper.getInvCounterEntity(this.opeAttrMap);
		int increaseinvcounter = invCounter.getInvIncrease();// 库存新增序列号时计数+?
		int substractinvcounter = invCounter.getInvSubstract();// 库存签出时计数-?
		int traincreaseinvcounter = invCounter.getTransInvIncrease();// 调拨新增时计数+?
		int trasubstractinvcounter = invCounter.getTransInvSubstract(); // 调拨签出时计数-?
		// Direct source bills; when this map is empty, the source membership check is skipped.
		Map<Long, List<BFRow>> sourceBills = getSourceBills();
		Map<Long,Set<String>> snnumberEntryMap = initSnnumberEntryMap();
		// 是否允许拆分合并操作
		boolean allowsplit = cfg.getBoolean("allowsplit");
		// History bindings per entry, mapping track relation id to serial number. Each match found
		// below is removed, and whatever is left is reported as missing.
		Map<Long, Map<Long, String>> oldRelSeqEntries = getHisSNrels();
		Set<String> snNumberUnqs = new HashSet<>(CHECK_SNRANGE_LIMIT);
		Map<Long, Integer> entrySNCounter = new HashMap<Long, Integer>(CHECK_SNRANGE_LIMIT);
		Map<String, Set<String>> dimNumberUnqsMap = new HashMap<String, Set<String>>(this.dims.size());
		Map<String, Set<String>> dimUnqCtrls = new HashMap<String, Set<String>>(this.dims.size());
		// 填充维度值
		if (!this.dims.isEmpty()) {
			for (Entry<Integer, Map<String, Object>> dim : this.dims.entrySet()) {
				Integer seq = dim.getKey();
				String dimkey = DIM_PRE + seq;
				Map<String, Object> dimval = dim.getValue();
				Set<String> checkranges = (Set<String>) dimval.get("sncheckrange");
				dimUnqCtrls.put(dimkey, checkranges);
				dimNumberUnqsMap.put(dimkey, new HashSet<>(CHECK_SNRANGE_LIMIT));
			}
		}
		for (Row row : serialNumberDataSet) {
			String snnumber = row.getString("snnumber");
			Integer lineseq = row.getInteger("entrylineseq");
			Long billid = row.getLong("billid");
			String entrykey = row.getString("entrykey");
			Long entryid = row.getLong("entryid");
			Long materialmasterid = row.getLong("materialmasterid");
			Long invorgid = row.getLong("sninvorg");
			// Falls back to the entry org when the relation carries no serial org.
			if (isEmpty(invorgid)) {
				invorgid = row.getLong("invorgid");
			}
			String lotnum = row.getString("lotnum");
			Long mainFileId = row.getLong("mainfileid");
			Long finalaudittrailid = row.getLong("finalaudittrailid");// 本地审核轨迹id
			Long relid = row.getLong("relid");// 序列号关系绑定轨迹ID
			String handlestatus = row.getString("handlestatus");
			Map<String, Object> snDataSetRow = getSerialNumDataSetRowToMap(row);
			// 检测序列号在单据体中是否重复
			String snNumberUnq = buildSnunqstr(this.snUnqctrl, snnumber, materialmasterid, invorgid, lotnum);
			if (snNumberUnqs.contains(snNumberUnq)) {
				this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%s”重复。", "SerialNumberValidator_1", "scmc-sbs-form"), snnumber));
			} else {
				snNumberUnqs.add(snNumberUnq);
			}
			// 序列号已经存在时校验是否和单据上物料一致,否则校验维度值
			if (!isEmpty(mainFileId)) {
				// 检测序列号主档的物料和单据上物料一致
				if (!materialmasterid.equals(row.getLong("mfmaterialid"))) {
					this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%s”对应物料与单据上不一致。", "SerialNumberValidator_2", "scmc-sbs-form"), snnumber));
				}
			} else {
				for (Entry<String, Set<String>> dimUnqCtrlEntry : dimUnqCtrls.entrySet()) {
					String dimkey = dimUnqCtrlEntry.getKey();
					Set<String> dimUnqctrl = dimUnqCtrlEntry.getValue();
					String dimnumber = row.getString(dimkey);
					if (dimnumber == null || dimnumber.isEmpty()) {
						continue;
					}
					String dimNumberUnq = buildSnunqstr(dimUnqctrl, dimnumber, materialmasterid, invorgid, lotnum);
					Set<String> dimNumberUnqs = dimNumberUnqsMap.get(dimkey);
					if (dimNumberUnqs.contains(dimNumberUnq)) {
						this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%1$s”的维度“%2$s”在本批单据中值重复。", "SerialNumberValidator_3", "scmc-sbs-form"), snnumber, dimnumber));
					} else {
						dimNumberUnqs.add(dimNumberUnq);
					}
					// 允许拆分合并且处理状态为B的不需要处理
					if (allowsplit && "B".equals(handlestatus)) {
						continue;
					}
					// 检测维度值是否已存在于系统
					Long dimsnid = row.getLong("mfid" + dimkey);
					if (!isEmpty(dimsnid)) {
						this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%s”的维度“%2$s”已经存在于系统。", "SerialNumberValidator_4", "scmc-sbs-form"), snnumber, dimnumber));
					}
				}
			}
			// 校验序列号状态，允许拆分合并且处理状态为B的跳过处理
			if (!allowsplit || !"B".equals(handlestatus)) {
				SNMainFileStatusValidateHelper.validateSNStatusBySubmit(snDataSetRow, this.opeAttrMap, this.validateInfo);
				// 重提交时校验计数规则是否一致
				if (!isEmpty(relid) && !isEmpty(finalaudittrailid) && relid < finalaudittrailid) {
					int his_increaseinvcounter = row.getInteger("his_increaseinvcounter");
					int his_substractinvcounter = row.getInteger("his_substractinvcounter");
					int his_traincreaseinvcounter = row.getInteger("his_traincreaseinvcounter");
					int his_trasubstractinvcounter = row.getInteger("his_trasubstractinvcounter");
					if (his_increaseinvcounter != increaseinvcounter || his_substractinvcounter != substractinvcounter || his_traincreaseinvcounter != traincreaseinvcounter || his_trasubstractinvcounter != trasubstractinvcounter) {
						this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%s”状态计数规则与上一次审核时不一致。", "SerialNumberValidator_5", "scmc-sbs-form"), snnumber));
					}
					// 旧轨迹列跟序列号主档一致
					validateOldTrackColBySubmit(row);
				}
				// 轨迹列跟单据列一致
				validateTrackColBySubmit(row, finalaudittrailid, relid);
			}
			// 去除已经绑定的序列号
			if (!oldRelSeqEntries.isEmpty() && !isEmpty(relid)) {
				Map<Long, String> oldRelSeqs = oldRelSeqEntries.get(entryid);
				if (oldRelSeqs != null) {
					oldRelSeqs.remove(relid);
				}
			}
			// Counts serial lines per entry for the quantity check in validateSNMustInput.
			entrySNCounter.compute(entryid, (k, v) -> {
				if (v == null) {
					v = 0;
				}
				return v += 1;
			});
			// 有来源单据时收集各分录的序列号
			if(!sourceBills.isEmpty() && StringUtils.isNotEmpty(snnumber)) {
				snnumberEntryMap.get(entryid).add(snnumber);
			}
		}
		// 有来源单据时校验序列号是否来自来源单据
		if(!sourceBills.isEmpty()) {
			validateSNFromSourceBill(snnumberEntryMap,sourceBills);
		}
		
		// Per-entry checks run for every loaded entry, including entries that had no serial rows
		// (count null).
		for (Entry<Long, DynamicObject> entry : this.billentriesMap.entrySet()) {
			Long entryid = entry.getKey();
			DynamicObject billentry = entry.getValue();
			Long billid = billentry.getLong("id");
			Integer lineseq = billentry.getInt(this.seqcol);
			BigDecimal baseqty = billentry.getBigDecimal(this.snbaseqtycol);
			Integer snnumberCount = entrySNCounter.get(entryid);
			// 检测基本数量是否规整
			if (baseqty == null || baseqty.compareTo(BigDecimal.ZERO) == 0) {
				this.validateInfo.putBillEntryInfo(billid, this.entrytype, lineseq, ResManager.loadKDString("未录入基本数量。", "SerialNumberValidator_6", "scmc-sbs-form"));
			} else if (baseqty.compareTo(new BigDecimal(baseqty.intValue())) != 0) {
				this.validateInfo.putBillEntryInfo(billid, this.entrytype, lineseq, ResManager.loadKDString("基本数量不允许为小数。", "SerialNumberValidator_7", "scmc-sbs-form"));
			}
			validateSNMustInput(billentry, snnumberCount, baseqty);
			Map<Long, String> oldRelSeqs = oldRelSeqEntries.get(entryid);
			if (oldRelSeqs != null && oldRelSeqs.size() > 0) {
				// Lists at most five missing serials; with seven left, the message shows the first
				// five followed by ....
				int index = 1;
				StringBuilder lacksns = new StringBuilder();
				for (String snumber : oldRelSeqs.values()) {
					// 超过5个只显示5个...
					if (index > 5) {
						lacksns.append("...");
						break;
					}
					if (index != 1) {
						lacksns.append(',');
					}
					lacksns.append(snumber);
					index += 1;
				}
				this.validateInfo.putBillEntryInfo(billid, this.entrytype, lineseq, String.format(ResManager.loadKDString("重提交缺少了以下序列号或更改了其物料:%s。", "SerialNumberValidator_8", "scmc-sbs-form"), lacksns.toString()));
			}
		}
	}
	
	/**
	 * 序列号是否都来源自来源单据
	 */
	private void validateSNFromSourceBill(Map<Long, Set<String>> snnumberEntryMap, Map<Long, List<BFRow>> sourceBills) {
		// 来源单据体id与其序列号
		Map<Long, Set<String>> sourceBillEntrySnMap = new HashMap<>();
		
		Set<Long> sourceBillId = new HashSet<>(1);
		Set<Long> sourceEntryId = new HashSet<>(4);
		Map<Long, Set<Long>> entryIdMapping = new HashMap<>();
		// 获取所有需要判断的来源单据数据
		Set<Long> set = null;
		// For each current entry that collected serials, records the source bill and source entry
		// ids and maps the entry to its source entries.
		for (Map.Entry<Long, List<BFRow>> source : sourceBills.entrySet()) {
			List<BFRow> value = source.getValue();
			for (BFRow row : value) {
				BFRowId id = row.getId();
				BFRowId sId = row.getSId();
				Long entryId = id.getEntryId();
				if (snnumberEntryMap.containsKey(entryId)) {
					sourceBillId.add(sId.getBillId());
					sourceEntryId.add(sId.getEntryId());
					// key为当前单据体，value为来源单据体分录
					if (entryIdMapping.containsKey(entryId)) {
						entryIdMapping.get(entryId).add(sId.getEntryId());
						continue;
					}
					set = new HashSet<>();
					set.add(sId.getEntryId());
					entryIdMapping.put(entryId, set);
				}
			}
		}
		// 查询来源单据真实存在的所有序列号
		sourceBillEntrySnMap = getSourceBillEntrySnList(sourceBillId, sourceEntryId, entryIdMapping);
		// When no source entry has any serial, no entry is checked at all.
		if (sourceBillEntrySnMap.isEmpty()) {
			return;
		}
		Set<String> sourceEntryNumber = null;
		for (Entry<Long, DynamicObject> entry : this.billentriesMap.entrySet()) {
			Long entryid = entry.getKey();
			if(!snnumberEntryMap.containsKey(entryid)) {
				continue;
			}
			// 没有序列号返回
			if(snnumberEntryMap.get(entryid).isEmpty()) {
				continue;
			}
			// 当前行的序列号
			Set<String> entrySNnumber = snnumberEntryMap.get(entryid);
			sourceEntryNumber = new HashSet<>();
			// 汇总所有来源分录的序列号
			for (Long item : entryIdMapping.getOrDefault(entryid, Collections.emptySet())) {
				if (sourceBillEntrySnMap.containsKey(item)) {
					sourceEntryNumber.addAll(sourceBillEntrySnMap.get(item));
				}
			}
			// 来源分录没有序列号时不需要判断
			if(sourceEntryNumber.isEmpty()) {
				continue;
			}
			// 来源单据里不包含的序列号都不允许通过
			entrySNnumber.removeAll(sourceEntryNumber);
			// 校验通过
			if (entrySNnumber.size() == 0) {
				continue;
			}
			DynamicObject billEntry = entry.getValue();
			Long billid = billEntry.getLong("id");
			Integer lineseq = billEntry.getInt(this.seqcol);
			// 筛选出来源单据没有的序列号
			for (String number : entrySNnumber) {
				this.validateInfo.putBillEntryInfo(billid, this.entrytype, lineseq,
						String.format(ResManager.loadKDString("序列号“%1$s”不在来源单据中。", "SerialNumberValidator_9", "scmc-sbs-form"), number));
			}
		}
	}
	
	// 批量获取来源单据序列号数据
	private Map<Long, Set<String>> getSourceBillEntrySnList(Set<Long> billIds, Set<Long> entryIds, Map<Long, Set<Long>> entryIdMapping) {
		// Source serial relations for the given bills and entries, keeping only rows that carry a
		// serial number.
		QFilter[] filter = new QFilter("billid", "in",billIds)
				.and("entryid","in",entryIds)
				.and("entryentity.snnumber","is not null",null)
				.toArray();
		DynamicObjectCollection snnumbers = QueryServiceHelper.query("sbs_billsnrelation", "entryid, entryentity.snnumber number ",filter);
		// Grouped by source entry id, giving for each entry the set of its serial numbers.
		Map<Long, List<DynamicObject>> fentryIdMaps = snnumbers.stream().collect(Collectors.groupingBy(i->(Long)i.get("entryid")));
		Map<Long, Set<String>> result = new HashMap<Long, Set<String>>(fentryIdMaps.size());
		for(Map.Entry<Long, List<DynamicObject>> obj : fentryIdMaps.entrySet()) {
			Set<String> numbers = obj.getValue().stream().map(i->(String)i.get("number")).collect(Collectors.toSet());
			result.put(obj.getKey(), numbers);
		}
		return result;
	}
	
	private Map<Long, List<BFRow>> getSourceBills() {
		// toArray with a one-element array still returns an array sized to the id list.
		return BFTrackerServiceHelper.findDirtSourceBills(this.billtype, this.billIds.toArray(new Long[1]));
	}
	
	private Map<Long, Set<String>> initSnnumberEntryMap() {
		Map<Long, Set<String>> result = new HashMap<>(this.billentriesMap.size());
		for(Entry<Long, DynamicObject> id : this.billentriesMap.entrySet()) {
			result.put(id.getKey(), new HashSet<>());
		}
		return result;
	}

	/**
	 * Track value columns are compared only when the serial has a final audit track and the
	 * binding is absent or not older than it, the complement of the resubmit branch in
	 * validateSNDataSubmit.
	 */
	private void validateTrackColBySubmit(Row row, Long finalaudittrailid, Long relid) {
		if (this.trackValMaps.isEmpty()) {
			return;
		}
		if (isEmpty(finalaudittrailid)) {
			return;
		}
		if (!isEmpty(relid) && relid < finalaudittrailid) {
			return;
		}
		String snnumber = row.getString("snnumber");
		Integer lineseq = row.getInteger("entrylineseq");
		Long billid = row.getLong("billid");
		String entrykey = row.getString("entrykey");
		Long entryid = row.getLong("entryid");
		// 轨迹结果列验证
		for (Entry<String, String> valEntry : this.trackValMaps.entrySet()) {
			// 轨迹列字段标识
			String tgrcol = valEntry.getKey();
			// 单据体标识列字段
			String srccol = valEntry.getValue();
			// 轨迹列值,为了兼容日期的精度,日期转化为字符串
			Object tgrval = getFormatValue(row.get(TRKVAL_PRE + tgrcol));
			Object srcval = getFormatValue(this.billentriesMap.get(entryid).get(srccol));
			// getFormatValue maps null to the text null, so equals never receives null and two
			// missing values count as equal.
			if (!srcval.equals(tgrval)) {
				// 获取字段列名称
				Map<String, String> nameEntry = this.trackValNames.get(tgrcol);
				this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%1$s”：当前轨迹上“%2$s”与单据上“%3$s”的值不一致。",
						"SerialNumberValidator_10", "scmc-sbs-form"), snnumber, nameEntry.get("sntrkvalcolno"), nameEntry.get("sntrkvalsrcbillcolno")));
			}
		}
	}

	/**
	 * Compares each history track column aliased tk_ with the current entry value; called only on
	 * resubmit.
	 */
	private void validateOldTrackColBySubmit(Row row) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_snmovetrack");
		String snnumber = row.getString("snnumber");
		Integer lineseq = row.getInteger("entrylineseq");
		Long billid = row.getLong("billid");
		String entrykey = row.getString("entrykey");
		Long entryid = row.getLong("entryid");
		// 轨迹结果列验证
		for (Entry<String, String> entry : this.trackMaps.entrySet()) {
			// 轨迹列字段标识
			String tgrcol = entry.getKey();
			// 单据体标识列字段
			String srccol = entry.getValue();
			// 轨迹列值,为了兼容日期的精度,日期转化为字符串
			Object tgrval = getFormatValue(row.get(TRK_PRE + tgrcol));
			Object srcval = getFormatValue(this.billentriesMap.get(entryid).get(srccol));
			if (!srcval.equals(tgrval)) {
				// 获取字段显示名称
				Map<String, String> nameEntry = this.trackNames.get(tgrcol);
				String snTrackColNo = nameEntry.get("sntrackcolno");
				// The display name of the track field from metadata replaces the configured name
				// when the property is found.
				if (!StringUtils.isBlank(tgrcol)) {
					IDataEntityProperty prop = entityType.findProperty(tgrcol);
					if (prop != null) {
						snTrackColNo = prop.getDisplayName().getLocaleValue();
					}
				}
				this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString("序列号“%1$s”：“%2$s”与序列号主档中的记录不一致。", "SerialNumberValidator_11", "scmc-sbs-form"), snnumber, snTrackColNo));
			}
		}
	}

	/**
	 * 序列号必录入校验
	 * 
	 * @param billentry
	 * @param snnumberCount
	 * @param baseqty
	 */
	private void validateSNMustInput(DynamicObject billentry, Integer snnumberCount, BigDecimal baseqty) {
		// A missing serial count is treated as zero serials.
		if (snnumberCount == null || snnumberCount.equals(0)) {
			// 默认校验序列号必录
			boolean ismustinput = true;
			// Reads the flag cached in getBillSNDataSet by material master id.
			boolean isoutputrequest = isOutputRequestMaps.get(billentry.getLong(this.materialmastercol)); 
			boolean isreqbill = (boolean) this.opeAttrMap.get("snreqbill");
			// 是否允许空单发货
			boolean allowempty = (boolean) this.opeAttrMap.get("allowempty");
			boolean isinitbill;
			// 如果是初始化单据,则不进行序列号录入校验
			if ("im_saloutbill".equals(this.billtype) || "im_purinbill".equals(this.billtype)) {
				isinitbill = billentry.getBoolean("isinitbill");
			} else {
				isinitbill = false;
			}
			if (isinitbill) {
				ismustinput = false;
			} else {
				// 序列请求单默认不进行校验
				if (isreqbill) {
					ismustinput = false;
				} else {
					if (isoutputrequest) {
						ismustinput = true;
					} else {
						ismustinput = !allowempty;
					}
				}
			}
			if (ismustinput) {
				this.validateInfo.putBillEntryInfo(billentry.getLong("id"), this.entrytype, billentry.getInt(this.seqcol), ResManager.loadKDString("未录入序列号。", "SerialNumberValidator_12", "scmc-sbs-form"));
			}
		} else if (!snnumberCount.equals(Math.abs(baseqty.intValue()))) {
			this.validateInfo.putBillEntryInfo(billentry.getLong("id"), this.entrytype, billentry.getInt(this.seqcol), ResManager.loadKDString("序列号数量[{0}]和物料数量[{1}]不一致。", "SBS-E-472278", "scmc-sbs-form", new Object[] { snnumberCount, Math.abs(baseqty.intValue()) }));
		}
	}

	/**
	 * 将数据行的序列号部分转换成map,用于统一调用校验器
	 * 
	 * @param row
	 * @return
	 */
	private Map<String, Object> getSerialNumDataSetRowToMap(Row row) {
		// The keys match what SNMainFileStatusValidateHelper.validateSNStatusBySubmit receives as
		// snDataSetRow.
		Map<String, Object> map = new HashMap<>(11);
		// 单据类型
		map.put("billtype", this.billtype);
		// 单据体标识
		map.put("entrykey", row.getString("entrykey"));
		// 单据id
		map.put("billid", row.getLong("billid"));
		// 单据体id
		map.put("entryid", row.getLong("entryid"));
		// 单据体行号
		map.put("lineseq", row.getInteger("entrylineseq"));
		// 序列号id
		map.put("mainfileid", row.getLong("mainfileid"));
		// 序列号编号
		map.put("snnumber", row.getString("snnumber"));
		// 序列号状态
		map.put("snstatus", row.getString("snstatus"));
		// 时点控制
		map.put("sngentimepoint", row.getString("sngentimepoint"));
		// 占用单据id及单据体id
		map.put("occupybillid", row.getLong("occupybillid"));
		map.put("occupybillentryid", row.getLong("occupybillentryid"));
		// 来源单据id
		map.put("srcbillid", row.getLong("srcbillid"));
		// 来源单据体id
		map.put("srcentryid", row.getLong("srcentryid"));
		// 来源单据是序列请求单
		map.put("srcisreq", row.getBoolean("srcisreq"));
		return map;
	}

	/**
	 * 统一序列号管控串
	 * 
	 * @param unqctrl
	 * @param snnumber
	 * @param materialmasterid
	 * @param invorgid
	 * @param lotnum
	 * @return
	 */
	private String buildSnunqstr(Set<String> unqctrl, String snnumber, Long materialmasterid, Long invorgid, String lotnum) {
		// Parts are always appended in the order material, org, lot, whatever the set order. For
		// example, scopes {"1","2"} with SN01, master 42 and org 7 give SN01.42.7.
		StringBuilder unqstrbuilder = new StringBuilder(snnumber);
		// 按规则组装校验串,"sn4.2.1.C001"
		if (unqctrl.contains("2")) {
			unqstrbuilder.append('.').append(materialmasterid);
		}
		if (unqctrl.contains("1")) {
			unqstrbuilder.append('.').append(invorgid);
		}
		if (unqctrl.contains("3")) {
			unqstrbuilder.append('.').append(lotnum);
		}
		return unqstrbuilder.toString();
	}

	/**
	 * 获取重提交中历史绑定序列号情况
	 * 
	 * @return
	 */
	private Map<Long, Map<Long, String>> getHisSNrels() {
		SqlBuilder oldSeqSqlBuilder = new SqlBuilder();
		// All earlier bindings of the narrowed bills for this entry type, each joined to the
		// serial number through its master file.
		oldSeqSqlBuilder.append("select r.fid as relid,m.fnumber as snnumber,t.fbillentryid as billentryid").append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid").append(" join t_bd_snmainfile m on r.fsnmainfileid = m.fid where ").appendIn("t.fbillid", this.handleBillIds.toArray()).append(" and t.fbillentrytype = ?", this.entrytype);
		Map<Long, Map<Long, String>> oldRelSeqEntries = new HashMap<>(this.billentriesMap.size());
		try (DataSet oldSeqDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), oldSeqSqlBuilder)) {
			for (Row row : oldSeqDataSet) {
				Long billentryid = row.getLong("billentryid");
				Long relid = row.getLong("relid");
				String snnumber = row.getString("snnumber");
				// getOrDefault creates the inner map on first sight of an entry; it is stored only
				// once, when the entry is not yet present.
				Map<Long, String> oldRelSeqs = oldRelSeqEntries.getOrDefault(billentryid, new HashMap<Long, String>(20));
				oldRelSeqs.put(relid, snnumber);
				if (!oldRelSeqEntries.containsKey(billentryid)) {
					oldRelSeqEntries.put(billentryid, oldRelSeqs);
				}
			}
		}
		return oldRelSeqEntries;
	}

	/**
	 * 校验反审核序列号数据
	 * 
	 * @param serialNumberDataSet
	 */
	private void validateSNDataUnaudit(DataSet serialNumberDataSet) {
		// 是否允许拆分合并操作
		boolean allowsplit = this.cfg.getBoolean("allowsplit");
		for (Row row : serialNumberDataSet) {
			String billtype = row.getString("billtype");
			String snnumber = row.getString("snnumber");
			Integer lineseq = row.getInteger("entrylineseq");
			Long billid = row.getLong("billid");
			Long entryid = row.getLong("entryid");
			String entrykey = row.getString("entrykey");
			Long occupybillid = row.getLong("occupybillid");
			Long occupybillentryid = row.getLong("occupybillentryid");
			String handlestatus = row.getString("handlestatus");
			// 如果占用单据变化提示错误,允许拆分合并的跳过不进行处理
			if (allowsplit && !"B".equals(handlestatus)) {
				continue;
			} else {
				if (checkOccupymove(billid, billtype, entryid, entrykey, occupybillid, occupybillentryid)) {
					this.validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
							String.format(ResManager.loadKDString("序列号“%s”:已被其它单据占用。", "SerialNumberValidator_14", "scmc-sbs-form"), snnumber));
				}
			}
		}
	}

	/**
	 * 检测占用单据是否有变更
	 * 
	 * @param billId
	 * @param billtype
	 * @param entryId
	 * @param entrykey
	 * @param occupybillid
	 * @param occupybillentryid
	 * @return
	 */
	private Boolean checkOccupymove(Long billId, String billtype, Long entryId, String entrykey, Long occupybillid, Long occupybillentryid) {
		// Upstream link nodes of this single entry. The result decides whether occupancy is judged
		// against the source chain or by the request-bill rules.
		List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(billtype, entrykey, new Long[] { billId }, new Long[] { entryId }, null);
		// 存在上游单据时
		if (upNodes != null && !upNodes.isEmpty()) {
			List<Long> sourceBillId = new ArrayList<>();
			List<Long> sourceBillEntryId = new ArrayList<>();
			if (!upNodes.isEmpty()) {
				// Only the first node's source tree is collected, recursively.
				getAllSourceId(upNodes.get(0).getSNodes(), sourceBillId, sourceBillEntryId);
				// 加入当前单据
				if (!sourceBillId.isEmpty() && !sourceBillEntryId.isEmpty()) {
					// The current bill and entry are added, so occupancy by the line itself does
					// not count as a move.
					sourceBillId.add(billId);
					sourceBillEntryId.add(entryId);
					if (!isEmpty(occupybillid) && !sourceBillId.contains(occupybillid)) {
						return true;
					} else if (!isEmpty(occupybillentryid) && !sourceBillEntryId.contains(occupybillentryid)) {
						return true;
					}
				} else {
					// With no source ids collected, only occupancy by this exact bill and entry is
					// accepted.
					if (!isEmpty(occupybillid) && !billId.equals(occupybillid)) {
						return true;
					}
					if (!isEmpty(occupybillentryid) && !entryId.equals(occupybillentryid)) {
						return true;
					}
				}
			}
			return false;
		}
		// Without an upstream chain, a request bill compares occupancy with itself only when
		// occupymove is set. A non-request bill fails on any occupancy.
		boolean isreqbill = (boolean) this.opeAttrMap.get("snreqbill");
		Boolean occupymove = (Boolean) this.opeAttrMap.get("occupymove");
		if (isreqbill) {
			if (occupymove) {
				if (!isEmpty(occupybillid) && !billId.equals(occupybillid)) {
					return true;
				} else if (!isEmpty(occupybillentryid) && !entryId.equals(occupybillentryid)) {
					return true;
				}
			}
		} else if (!isEmpty(occupybillid) || !isEmpty(occupybillentryid)) {
			return true;
		}
		return false;
	}

	/**
	 * 递归获取所有的来源单据及分录id
	 * 
	 * @param nodes
	 * @param sourceBillId
	 * @param sourceBillEntryId
	 */
	private void getAllSourceId(Map<BFRowId, BFRowLinkUpNode> nodes, List<Long> sourceBillId, List<Long> sourceBillEntryId) {
		// Depth-first walk over the source tree, adding every bill and entry id on the way. Ids
		// may repeat, because lists are used.
		if (nodes.isEmpty()) {
			return;
		}
		for (Entry<BFRowId, BFRowLinkUpNode> node : nodes.entrySet()) {
			BFRowId key = node.getKey();
			sourceBillId.add(key.getBillId());
			sourceBillEntryId.add(key.getEntryId());
			if (node.getValue().getSNodes().size() > 0) {
				getAllSourceId(node.getValue().getSNodes(), sourceBillId, sourceBillEntryId);
			}
		}
	}

	/**
	 * Both null and 0 mean no id.
	 */
	private static boolean isEmpty(Long id) {
		return id == null || id.equals(0L);
	}

	/**
	 * 从单据动态对象构造单据体
	 * @return
 	 */
	private DynamicObjectCollection buildBillentriesFromSingleDynamicObj(String billSelectProps) {
		// A filter on id -1 is used to get a collection with the same row shape as the query mode;
		// rows are then added to it with addNew.
		DynamicObjectCollection billentries = QueryServiceHelper.query(this.billtype, billSelectProps, new QFilter("id", "=", -1).toArray());

		String[] entrypathNodes = this.entrypath.split("\\.");
		// A one-node path reads entries directly under the bill. A two-node path such as
		// entry.subentry reads sub-entries inside each entry.
		if (entrypathNodes.length == 1) {
			for (DynamicObject entryObj : billObj.getDynamicObjectCollection(this.entrytype)) {
				fillDynamicValToBillentries(billentries, billObj, entryObj, null);
			}
		} else {
			for (DynamicObject entryObj : billObj.getDynamicObjectCollection(entrypathNodes[0])) {
				for (DynamicObject subentryObj : entryObj.getDynamicObjectCollection(entrypathNodes[1])) {
					fillDynamicValToBillentries(billentries, billObj, entryObj, subentryObj);
				}
			}
		}
		return billentries;
	}
	
	/**
	 * 填充动态对象数据到单据体
	 * @param billentries
	 * @param billObj
	 * @param entryObj
	 * @param subentryObj
 	 */
	private void fillDynamicValToBillentries(DynamicObjectCollection billentries, DynamicObject billObj, DynamicObject entryObj, DynamicObject subentryObj) {
		Object materialObj = null;
		if (StringUtils.isNotEmpty(this.materialcol)) {
			materialObj = getDynamicVal(billObj, entryObj, subentryObj, this.materialcol, false);
		} else {// 根据物料主档和库存组织获取物料库存信息
			DynamicObject rowObj = subentryObj != null ? subentryObj : entryObj;
			// The master column is read from the sub-entry row when present, otherwise from the
			// entry row.
			DynamicObject materialMasterInfo = (DynamicObject) getValueByName(billObj, rowObj, this.materialmastercol, true);
			DynamicObject invOrgInfo = (DynamicObject) getValueByName(billObj, rowObj, this.invorgcol, false);
			materialObj = SNBillConfigHelper.getMaterialInvInfo(materialMasterInfo.getLong("masterid"), invOrgInfo.getLong("id"));
		}
		// Entries whose material has no inventory info or no serial control are not added,
		// matching the filtering of id mode.
		if (materialObj != null) {
			DynamicObject material = (DynamicObject) materialObj;
			if (material.getBoolean("enableserial")) {
				DynamicObject billentry = billentries.addNew();
				billentry.set("id", billObj.get("id"));
				// The entry id is reduced to a plain id, so it matches the entrypathId value
				// returned by a query.
				billentry.set(this.entrypathId, getDynamicVal(billObj, entryObj, subentryObj, this.entrypathId, true));
				// Each dynamic column is resolved by path depth and stored as an id when it holds
				// a reference object.
				for (String col : getBillDynamicCols()) {
					billentry.set(col, getDynamicVal(billObj, entryObj, subentryObj, col, true));
				}
				// 用物料的masterid填充物料主档列
				if (StringUtils.isNotEmpty(this.materialmastercol)) {
					// Overwrites the master column with the id of the inventory info's masterid
					// reference, so both modes hold a plain master id.
					billentry.set(this.materialmastercol, material.getDynamicObject("masterid").getLong("id"));
				}
			}
		}
	}

	/**
	 * Dotted names are read from the entry row using a trimmed key; plain names are read from the
	 * bill header.
	 */
	private static Object getValueByName(DynamicObject bill, DynamicObject entry, String colName, boolean isMaterialMasterCol) {
		if (colName.contains(".")) {
			return entry.get(getPureKey(colName, isMaterialMasterCol));
		}
		return bill.get(colName);
	}

	/**
	 * For example, billentry.material.masterid with the flag set gives material.masterid, and
	 * billentry.invorg without the flag gives invorg. A name without a dot is returned unchanged.
	 */
	private static String getPureKey(String currentKey, boolean isMaterialMasterCol) {
		if (StringUtils.isNotEmpty(currentKey) && currentKey.lastIndexOf('.') != -1 && !isMaterialMasterCol) {
			return currentKey.substring(currentKey.lastIndexOf('.') + 1);
		}else if (StringUtils.isNotEmpty(currentKey) && currentKey.lastIndexOf('.') != -1 && isMaterialMasterCol) {
			String[] split = currentKey.split("\\.");
			if("masterid".equals(split[split.length -1])) {
				return split[split.length - 2]+"."+split[split.length -1];
			} 
			return split[split.length -1];
		} 
		return currentKey;
	}
	
	/**
	 * 根据单据路径获取属性的动态值
	 * @param billObj
	 * @param entryObj
	 * @param subentryObj
	 * @param attrpath
	 * @param getDynamicObjectId 对DynamicObject类型是否取id
	 * @return
 	 */
	private static Object getDynamicVal(DynamicObject billObj, DynamicObject entryObj, DynamicObject subentryObj, String attrpath, boolean getDynamicObjectId) {
		// Path depth selects the object: one node reads the header, two the entry, three the
		// sub-entry. For example, billentry.qty reads qty from entryObj; longer paths yield null.
		String[] attrpathNodes = attrpath.split("\\.");
		Object dynamicVal = null;
		switch (attrpathNodes.length) {
		case 1:
			dynamicVal = billObj.get(attrpathNodes[0]);
			break;
		case 2:
			dynamicVal = entryObj.get(attrpathNodes[1]);
			break;
		case 3:
			dynamicVal = subentryObj.get(attrpathNodes[2]);
			break;
		default:
			dynamicVal = null;
		}
		if (dynamicVal == null) {
			return null;
		}
		// Reference objects become their id only when asked, so callers that need the whole object
		// get it unchanged.
		if (dynamicVal instanceof DynamicObject && getDynamicObjectId) {
			return ((DynamicObject) dynamicVal).getLong("id");
		}
		return dynamicVal;
	}

	/**
	 * Null becomes the text null, and a Timestamp becomes its millisecond count as text, so equals
	 * can compare values of either form.
	 */
	private static Object getFormatValue(Object value) {
		if (value == null) {
			return "null";
		}
		if (Timestamp.class.isInstance(value)) {
			return String.valueOf(((Timestamp) value).getTime());
		}
		return value;
	}
}
