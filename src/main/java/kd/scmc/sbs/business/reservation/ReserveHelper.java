/*
 * Queries, checks and changes stock reservations. These are sbs_reservation records that tie
 * demand bill rows (demandid, demandentryid) to supply rows, here mostly inventory balance rows:
 * supplyformid is the balance table and supplybillid holds the balance ID as text. Lookups join
 * sbs_entry_reserve links to reservations with a positive base quantity, and matchScheme picks
 * reservation schemes for an organization. Available stock is derived as balance quantity minus
 * summed reservations and locked quantities, in base, main and second units. Releasing saves a
 * bill's quantities to sbs_reserve_release under an operation name and then zeroes them by SQL;
 * undoing adds them back only when getInvaccAvbQtys shows enough stock, then deletes those release
 * rows.
 */
package kd.scmc.sbs.business.reservation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.common.consts.ReservePrcType;
import kd.scmc.sbs.common.pagemodel.ImInvacc;
import kd.scmc.sbs.common.util.F7Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 预留助手
 */
public class ReserveHelper {

	/**
	 * 按单据体ID获取预留记录ID
	 * 
	 * @param billEntryIds
	 * @param isContainSrcbill
	 *            是否包含需求单
	 * @return Map,按单据体ID分组预留记录ID
	 */
	public static Map<Object, List<Object>> getReserveRecords(List<Object> billEntryIds, boolean isContainSrcbill) {
		// Link rows are matched by bill entry ID; when isContainSrcbill is false, link rows whose
		// type is "1" are left out.
		QFilter fs = new QFilter("entryid", "in", billEntryIds);
		if (!isContainSrcbill) {
			fs.and("type", "!=", "1");
		}
		Map<Object, List<Object>> entryMap = new HashMap<>(billEntryIds.size());

		// Only reservations with a positive base quantity count. The inner join on reserveid drops
		// links whose reservation is not among them, so an entry with no such reservation has no
		// key in the returned map rather than an empty list.
		QFilter recordFs = new QFilter("reservebaseqty", ">", 0);
		try (DataSet datas = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_entry_reserve", "entryid,reserveid", fs.toArray(), null);
				DataSet record = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
						"sbs_reservation", "id", recordFs.toArray(), null);
				DataSet result = datas.join(record, JoinType.INNER).on("reserveid", "id").select(new String[] { "entryid", "reserveid" })
						.finish()) {
			List<Object> reserveIds = null;
			Object entryId = null;

			if (result != null) {
				// Example: links (E1,R1), (E1,R2), (E2,R3) with all three reservations positive
				// give {E1=[R1,R2], E2=[R3]}.
				for (Row row : result) {
					entryId = row.get("entryid");
					reserveIds = entryMap.get(entryId);
					if (reserveIds == null) {
						// 一个单据体可对应多个预留记录
						reserveIds = new ArrayList<>();
						entryMap.put(entryId, reserveIds);
					}
					reserveIds.add(row.get("reserveid"));
				}
			}
		}
		return entryMap;
	}

	/**
	 * 批量根据单据体ID获取预留信息
	 * 
	 * @param billEntryIds
	 * @return Map,按单据体ID分组预留记录ID
	 */
	public static Map<Object, List<Object>> getReserveRecords(List<Object> billEntryIds) {
		// Keeps the link rows of type "1" as well.
		return getReserveRecords(billEntryIds, true);
	}

	/**
	 * 过滤得到没有预留记录的单据体ID
	 * 
	 * @param billEntryIds
	 *            需求单据体ID
	 * @return 没有预留记录的单据体IDs
	 */
	public static Set<Object> filterNoReserveRecordByEntryIds(List<Object> billEntryIds) {
		return filterNoReserve(billEntryIds, "entryid");
	}

	/**
	 * 过滤得到没有预留记录的单据ID
	 * 
	 * @param billIds
	 * @return 没有预留记录的单据IDs
	 */
	public static Set<Object> filterNoReserveRecordByBillIds(List<Object> billIds) {
		return filterNoReserve(billIds, "billid");
	}

	private static Set<Object> filterNoReserve(List<Object> ids, String idCol) {
		// Starts from every given ID and removes each one that has at least one linked reservation
		// with a positive base quantity; duplicate input IDs collapse in the set. Example: IDs
		// [1,2,3] where only 2 has such a reservation give {1,3}.
		Set<Object> noReserveIds = new HashSet<>(ids);
		QFilter fs = new QFilter(idCol, "in", ids);
		QFilter recordFs = new QFilter("reservebaseqty", ">", 0);

		// idCol is both the filter column and the selected column, so the same join serves entry
		// IDs and bill IDs.
		try (DataSet datas = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_entry_reserve", idCol + ",reserveid", fs.toArray(), null);
				DataSet record = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
						"sbs_reservation", "id", recordFs.toArray(), null);
				DataSet result = datas.join(record, JoinType.INNER).on("reserveid", "id").select(new String[] { idCol, "reserveid" })
						.finish()) {
			if (result != null) {
				for (Row row : result) {
					noReserveIds.remove(row.get(idCol));
				}
			}
		}
		return noReserveIds;
	}

	/**
	 * 获取非自动预留方案
	 * 
	 * @param mainOrgId
	 * @param requireBillName
	 * @return
	 */
	public static List<DynamicObject> getUnAutoScheme(Long mainOrgId, String requireBillName) {
		return matchScheme(mainOrgId, requireBillName, false);
	}

	/**
	 * 自动预留,获取对应的预留方案
	 * 
	 * @param mainOrgId
	 * @param requireBillName
	 * @return 方案ID
	 */
	public static Long getAutoScheme(Long mainOrgId, String requireBillName) {
		// 得到的方案不一定是本组织创建的方案
		List<DynamicObject> schemes = matchScheme(mainOrgId, requireBillName, true);
		// Returns null when no scheme matches. Otherwise the first scheme in number order is kept
		// unless a later one was created by mainOrgId itself. Example: schemes [S1 created by org
		// 7, S2 created by org 3] give S2 for mainOrgId 3 and S1 for mainOrgId 5.
		Long scheme = null;
		// 多个时,优先取本组织的方案
		DynamicObject tempScheme = null;
		int len = schemes.size();
		for (int i = 0; i < len; i++) {
			tempScheme = schemes.get(i);
			if (i == 0) {
				// 添加第一个为候选方案
				scheme = tempScheme.getLong("id");
			}
			if (mainOrgId.equals(tempScheme.getLong("createorg"))) {
				// 切换成本组织下的方案
				scheme = tempScheme.getLong("id");
				break;
			}
		}

		return scheme;
	}

	/**
	 * 批量获取BOTP上游路径，返回{billId=[源单ID]}
	 * 
	 * @param entityNumber
	 * @param entryKey
	 * @param entryIds
	 * @return
	 */
	public static Map<Object, List<Object>> getBotpUpPath4BillIds(String entityNumber, String entryKey, Long[] entryIds) {
		return getBotpUpPath(entityNumber, entryKey, entryIds, true);
	}

	/**
	 * 批量获取BOTP上游路径，返回{entryid=[源单单据体ID]}
	 * 
	 * @param entityNumber
	 * @param entryKey
	 * @param entryIds
	 * @return
	 */
	public static Map<Object, List<Object>> getBotpUpPath4EntryId(String entityNumber, String entryKey, Long[] entryIds) {
		return getBotpUpPath(entityNumber, entryKey, entryIds, false);
	}

	private static Map<Object, List<Object>> getBotpUpPath(String entityNumber, String entryKey,
			Long[] entryIds, boolean isBillIdPath) {
		// Loads the upstream link node of each given entry row; the bill or entry IDs of its
		// source nodes form the value list for that row.
		List<BFRowLinkUpNode> rows = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, entryIds);
		HashMap<Object, List<Object>> map = new HashMap<>(rows.size());
		for (BFRowLinkUpNode row : rows) {
			List<BFRowLinkUpNode> nodes = row.findAllSourceNodes();
			List<Object> ids = new ArrayList<>(nodes.size());
			for (BFRowLinkUpNode node : nodes) {
				ids.add(getNodeId(node, isBillIdPath));
			}
			// Keyed by the row's own bill or entry ID. With bill IDs, several rows of one bill
			// share a key, and each row's sources are added to that key's list.
			map.computeIfAbsent(getNodeId(row, isBillIdPath), k -> new ArrayList<>()).addAll(ids);
		}
		return map;
	}

	private static Object getNodeId(BFRowLinkUpNode node, boolean isBillIdPath) {
		// The key and the values in getBotpUpPath use the same choice, so a map is either
		// bill-to-bills or entry-to-entries, never mixed.
		return isBillIdPath ? node.getRowId().getBillId() : node.getRowId().getEntryId();
	}


	/**
	 * 匹配预留方案
	 * 
	 * @param mainOrgId
	 * @param requireBillName
	 * @param isAutoScheme
	 *            是否自动预留
	 * @return
	 */
	private static List<DynamicObject> matchScheme(Long mainOrgId, String requireBillName, boolean isAutoScheme) {
		// Filters by demand bill form, datastatus "1", the isautoreserve flag and the base data
		// control filter of mainOrgId. Sorting by number ascending gives getAutoScheme its
		// fallback order.
		QFilter fs = new QFilter("requirebill", "=", requireBillName);
		fs.and("datastatus", "=", "1");
		fs.and("isautoreserve", "=", isAutoScheme ? "1" : "0");
		fs.and(getCUFilter(mainOrgId));
		String selectCols = F7Utils.getSelectCols("createorg", "name", "number", "id");
		return QueryServiceHelper.query("sbs_reserve_st", selectCols, fs.toArray(), "number ASC ");
	}


	/**
	 * 构造基础资料控制策略
	 * 
	 * @param mainOrgId
	 * @return
	 */
	private static QFilter getCUFilter(Long mainOrgId) {
		// Returns the platform's base data control filter of sbs_reserve_st for mainOrgId, which
		// matchScheme adds as one more condition.
		BaseDataService service = new BaseDataService();
		return service.getBaseDataFilter("sbs_reserve_st", mainOrgId);
	}

	public static Map<Object, BigDecimal> getReservedQtyByEntryId(Object[] entryIds) {

		Map<Object, BigDecimal> mapEntrydHasReserveQty = new HashMap<Object, BigDecimal>();
		// Loads every positive reservation of the given entries once, then sums them per entry by
		// comparing String.valueOf(entryId) with the text demandentryid. Example: entry 5 with
		// records of 3 and 4 gives 7. An entry whose sum is 0 gets no key, so a missing key means
		// nothing is reserved.
		List<DynamicObject> reservedRecords = getReserveRescords(entryIds);
		for (Object entryId : entryIds) {
			BigDecimal hasReservedQty = BigDecimal.ZERO;
			for (DynamicObject reserve : reservedRecords) {
				String demandEntryId = reserve.getString("demandentryid");
				if (String.valueOf(entryId).equals(demandEntryId)) {
					hasReservedQty = hasReservedQty.add(reserve.getBigDecimal("reservebaseqty"));
				}
			}
			// 如果已经预留的数量大于零才进map
			if (hasReservedQty.compareTo(BigDecimal.ZERO) > 0) {
				mapEntrydHasReserveQty.put(entryId, hasReservedQty);
			}
		}
		return mapEntrydHasReserveQty;
	}

	private static List<DynamicObject> getReserveRescords(Object[] ids) {
		QFilter demandIdFilter = new QFilter("demandentryid", "in", ids);
		QFilter reserveQtyFilter = new QFilter("reservebaseqty", ">", 0);
		Map<Object, DynamicObject> reserveRescords = BusinessDataServiceHelper
				.loadFromCache("sbs_reservation", new QFilter[] { demandIdFilter, reserveQtyFilter });
		return new ArrayList<>(reserveRescords.values());
	}

	/**
	 * 按库存余额表批量校验可预留数量
	 * 
	 * @param invaccNeedQty
	 *            批量需要的数量
	 *            key为余额表ID,数量字段名,value为需要的数量
	 */
	public static void checkAvailadQtyByAccId(Map<String, BigDecimal> invaccNeedQty) {
		// Throws a localized business exception when any balance row lacks stock for a needed
		// quantity; see isAvailableInvaccQty for the key format.
		if (!ReserveHelper.isAvailableInvaccQty(invaccNeedQty)) {
			throw new KDBizException(getMsgReserveHelperNumError());
		}
	}

	private static String getMsgReserveHelperNumError() {
		return ResManager.loadKDString("库存量不足，请重新设置预留数量。", "ReserveHelper_0",
				"scmc-sbs-form", new Object[0]);
	}

	/*
	 * 0 id r.id, 1 baseqty r.baseqty, 2 reservebaseqty r.reservebaseqty, 3 qty r.qty, 4 reserveqty
	 * r.reserveqty, 5 qty2nd r.qty2nd, 6 reserveunit2ndqty r.reserveunit2ndqty,
	 */
	private static final String[] INVACC_RESERVED_COLS = { "id", "baseqty", "reservebaseqty", "qty", "reserveqty", "qty2nd",
			"reserveunit2ndqty" };

	/**
	 * 按库存余额表批量校验可预留数量
	 * 
	 * @param invaccNeedQty
	 *            批量需要的数量
	 *            key为余额表ID,数量字段名,value为需要的数量
	 * @return 是否够预留
	 */
	public static boolean isAvailableInvaccQty(Map<String, BigDecimal> invaccNeedQty) {
		// 找出所有的余额表ID
		List<String> invAcctIds = getAcctIds(invaccNeedQty);
		// Each balance appears once per needed quantity key, so the list can hold the same ID
		// several times, which an in filter accepts. Keys must start with a numeric ID, or
		// Long.parseLong throws.
		List<Long> ids = new ArrayList<>(invAcctIds.size());
		for (String id : invAcctIds) {
			ids.add(Long.parseLong(id));
		}

		// 库存余额表
		QFilter[] accFilters = { new QFilter("id", "in", ids.toArray()) };
		List<String> invFields = new ArrayList<>(Arrays.asList(
				"id", "baseqty", "qty", "qty2nd"));
		// Balance quantities in base, main and second unit; id stays numeric here and is cast to
		// String below.
		DataSet invaccData = QueryServiceHelper.queryDataSet(
				"ReserveHelper.getInvaccQtyByInvaccId",
				ImInvacc.getBalTb(),
				String.join(",", invFields), accFilters, null);
		// supplybillid holds the balance ID as text, so the string IDs are used. Only reservations
		// whose supply form is the balance table are summed, and no positive-quantity filter is
		// applied, unlike getReserveDataSet.
		QFilter f1 = new QFilter("supplybillid", "in", invAcctIds);
		// 供给单据表单
		QFilter f3 = new QFilter("supplyformid", "=", ImInvacc.getBalTb());
		QFilter[] reserveFilters = { f1, f3 };
		// sbs_reservation 预留记录
		List<String> resFields = Arrays.asList(
				"supplybillid", "reservebaseqty", "reserveqty", "reserveunit2ndqty");
		DataSet reserveDatas = QueryServiceHelper.queryDataSet(
				"ReserveHelper.getReserveQtyByInvaccId",
				"sbs_reservation",
				String.join(",", resFields), reserveFilters, null);
		// 按余额表ID进行分组聚合
		DataSet dataSet = reserveDatas
				.groupBy(new String[] { "supplybillid" }).sum("reservebaseqty").sum("reserveqty").sum("reserveunit2ndqty")
				.finish();
		// Removing id lets the next select cast it once and then list only the quantity columns,
		// so no second id column appears.
		invFields.remove("id");
		// id转为字符串，以便与supplybillid关联
		DataSet invacc = invaccData.select("Cast(id as String) id," + String.join(",", invFields));
		// The left join keeps balance rows with no reservation. Their summed columns are empty and
		// count as zero below.
		try (DataSet finish = invacc.join(dataSet, JoinType.LEFT).on("id", "supplybillid")
				.select(INVACC_RESERVED_COLS).finish()) {
			Iterator<Row> iter = finish.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String invaccId = row.getString("id");
				BigDecimal hasReservedBaseQty = ObjectUtils.isEmpty(row.getBigDecimal("reservebaseqty")) ? BigDecimal.ZERO
						: row.getBigDecimal("reservebaseqty");
				// Free quantity per unit is balance quantity minus summed reservations. Locked
				// quantities are not subtracted here, unlike getInvaccAvbQtys.
				BigDecimal canReserveBaseQty = row.getBigDecimal("baseqty").subtract(hasReservedBaseQty);
				BigDecimal hasReservedQty = ObjectUtils.isEmpty(row.getBigDecimal("reserveqty")) ? BigDecimal.ZERO
						: row.getBigDecimal("reserveqty");
				BigDecimal canReserveQty = row.getBigDecimal("qty").subtract(hasReservedQty);

				BigDecimal hasReserved2ndQty = ObjectUtils.isEmpty(row.getBigDecimal("reserveunit2ndqty")) ? BigDecimal.ZERO
						: row.getBigDecimal("reserveunit2ndqty");
				BigDecimal canReserve2ndQty = row.getBigDecimal("qty2nd").subtract(hasReserved2ndQty);
				// Needed quantities are read from keys "<id>,reservebaseqty", "<id>,reserveqty"
				// and "<id>,reserveunit2ndqty", so all three keys must exist for each balance.
				// Example: baseqty 100, reserved 30, need 80; 80 > 70 returns false. The first
				// short unit ends the whole check.
				if (invaccNeedQty.get(invaccId + "," + "reservebaseqty").compareTo(canReserveBaseQty) > 0) {
					return false;
				}
				if (invaccNeedQty.get(invaccId + "," + "reserveqty").compareTo(canReserveQty) > 0) {
					return false;
				}
				if (invaccNeedQty.get(invaccId + "," + "reserveunit2ndqty").compareTo(canReserve2ndQty) > 0) {
					return false;
				}
			}
		}
		// Also true when no balance row matched the IDs.
		return true;
	}

	/**
	 * 删除单据关联的预留记录，存在手工预留时报错
	 * 
	 * @param ids
	 *            业务单据ID
	 */
	public static void doUnAutoReserve(String billName, List<Object> ids) {
		// Demand IDs are compared as strings, so each ID is converted with toString.
		List<String> pks = new ArrayList<>(ids.size());
		for (Object id : ids) {
			pks.add(id.toString());
		}
		QFilter f1 = new QFilter("demandid", "in", pks);
		QFilter f2 = new QFilter("demandformid", "=", billName);
		// 1.存在手工预留记录，提示：单据(**)的明细(*)存在手工预留
		// 2.预留数量>0，才校验
		QFilter f3 = new QFilter("reserveprctype", "=", ReservePrcType.RESERVE.getNumber());
		QFilter f4 = new QFilter("reservebaseqty", ">", 0);
		String[] selectFileds = new String[] { "demandnumber", "demandseq" };
		try (DataSet set = QueryServiceHelper.queryDataSet(ReserveHelper.class.getSimpleName(),
				"sbs_reservation", String.join(",", selectFileds),
				new QFilter[] { f1, f2, f3, f4 }, null)) {
			// All blocking rows are gathered into one message before throwing, so nothing is
			// deleted while any bill row still has a manual reservation.
			StringBuilder sb = new StringBuilder();
			while (set.hasNext()) {
				Row row = set.next();
				sb.append(String.format(ResManager
						.loadKDString("单据编号：%1$s，行号：%2$s，存在手工预留记录，请先解除手工预留，再做相关操作；",
								"ReserveHelper_4",
								"scmc-sbs-form", new Object[0]),
						row.get("demandnumber"),
						row.get("demandseq")));
			}
			if (StringUtils.isNotEmpty(sb.toString())) {
				throw new KDBizException(sb.toString());
			}
		}
		// 删除预留记录
		try (TXHandle tx = TX.requiresNew("deleteReserveRecord")) {
			// The delete uses only f1 and f2, so it removes every reservation of these bills for
			// this form, zero-quantity ones included, inside a new transaction opened by
			// TX.requiresNew.
			DeleteServiceHelper.delete("sbs_reservation", new QFilter[] { f1, f2 });
		}
	}

	/**
	 * 按库存余额表ID汇总预留数量
	 * 
	 * @param accIds
	 * @return
	 */
	public static DataSet getReserveDataSet(Collection<Long> accIds) {
		QFilter fs = new QFilter("supplyformid", "=", ImInvacc.getBalTb());
		// 如果为null，则表示全部
		if (accIds != null) {
			// 先要转成String的形式
			List<String> idStr = new ArrayList<>(accIds.size());
			// supplybillid is a text column, so IDs are converted to strings before filtering.
			for (Long id : accIds) {
				idStr.add(id.toString());
			}
			fs.and("supplybillid", "in", idStr);
		}

		// Zero-quantity reservations are dropped. supplybillid is cast to Long so it can join to
		// the numeric balance id, and rows are summed per balance. Example: reservations of 5 and
		// 7 on balance 9 give one row for 9 with reservebaseqty 12.
		DataSet data = QueryServiceHelper.queryDataSet("ReserveHelper", "sbs_reservation",
				"supplybillid,reserveqty,reservebaseqty,reserveunit2ndqty"
				, fs.toArray(), null)
				.filter("reservebaseqty > 0")
				.select("Cast(supplybillid as Long)supplybillid,reserveqty,reservebaseqty,reserveunit2ndqty");
		// 聚合
		data = data.groupBy(new String[] { "supplybillid" }).sum("reserveqty").sum("reservebaseqty").sum("reserveunit2ndqty").finish();
		return data;
	}

	private static String[] LEFT_COLS = { "id", "baseqty", "qty", "qty2nd",
			// 冻结数量字段，后续聚合要加
			"lockbaseqty", "lockqty", "lockqty2nd" };

	private static final String[] RIGHT_COLS = { "reservebaseqty", "reserveqty", "reserveunit2ndqty" };
	private static final String[] CASE_COLS = {
			"case when reservebaseqty is Null then 0 else reservebaseqty end as reservebaseqty",
			"case when reserveqty is Null then 0 else reserveqty end as reserveqty",
			"case when reserveunit2ndqty is Null then 0 else reserveunit2ndqty end as reserveunit2ndqty" };
	/**
	 * 库存余额表可供数量(基本数量、数量、辅助数量)
	 */
	private static final String[] AVBQTY_COLS = { "(baseqty-reservebaseqty) as avbbaseqty",
			"(qty-reserveqty) as avbbqty", "(qty2nd-reserveunit2ndqty) as avbbtndqty" };

	/**
	 * 查询库存可供数量，扣除了冻结数量和预留数量
	 *
	 * @param accCols
	 *            需要输出的额外属性列
	 * @param accIds
	 *            库存余额表ID
	 * @return
	 */
	public static DataSet getInvaccAvbQtys(String[] accCols, Collection<Long> accIds) {

		// accCols are extra balance columns appended after LEFT_COLS, so the three lock columns
		// are always loaded for the additions below.
		String[] leftCols = LEFT_COLS;
		if (accCols != null) {
			leftCols = appendArray(LEFT_COLS, accCols);
		}
		QFilter fs = new QFilter("id", "in", accIds);
		DataSet accData = QueryServiceHelper.queryDataSet("ReserveHelper", ImInvacc.getBalTb(),
				StringUtils.join(leftCols, ","), fs.toArray(), null);
		DataSet reserveData = getReserveDataSet(accIds);

		// The left join keeps balances without reservations; their RIGHT_COLS come back null, and
		// CASE_COLS turn them into 0.
		accData = accData.leftJoin(reserveData).on("id", "supplybillid").select(leftCols,
				RIGHT_COLS).finish();
		// 处理空值的情况
		String[] selectCols = appendArray(leftCols, CASE_COLS);
		accData = accData.select(selectCols);
		// Each reservation column is replaced in place by lock plus reservation under the same
		// name, so later columns read the combined figure.
		String[] fieldNames = accData.getRowMeta().getFieldNames();
		// 预留数量加上冻结数量
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals("reserveqty")) {
				fieldNames[i] = "lockqty + reserveqty AS reserveqty";
			}
			if (fieldNames[i].equals("reservebaseqty")) {
				fieldNames[i] = "lockbaseqty + reservebaseqty AS reservebaseqty";
			}
			if (fieldNames[i].equals("reserveunit2ndqty")) {
				fieldNames[i] = "lockqty2nd + reserveunit2ndqty AS reserveunit2ndqty";
			}
		}
		accData = accData.select(fieldNames);
		// 剩下可供数量
		String[] cols = accData.getRowMeta().getFieldNames();
		// Example: baseqty 100, lockbaseqty 10, reserved 25. reservebaseqty becomes 35 and
		// avbbaseqty 65. The result is negative when locks and reservations exceed stock.
		selectCols = appendArray(cols, AVBQTY_COLS);
		accData = accData.select(selectCols);
		return accData;

	}

	private static String[] appendArray(String[] leftCols, String[] rightCols) {
		// Left columns first, then right, each in its own order.
		String[] dest = new String[leftCols.length + rightCols.length];
		System.arraycopy(leftCols, 0, dest, 0, leftCols.length);
		System.arraycopy(rightCols, 0, dest, leftCols.length, rightCols.length);
		return dest;
	}

	/**
	 * 获取库存可用数量数据集，含预留影响
	 * 
	 * @param qFilters
	 *            库存余额表过滤条件
	 * @return
	 */
	@Deprecated
	public static DataSet getInvaccAvbbaseqty(QFilter[] qFilters) {
		// 过滤数据
		List<String> selectorSet = new ArrayList<>();
		selectorSet.add("id");// 主键ID
		// Selects id plus every field listed in the balance entity metadata and hands the rows to
		// getAvbbaseqty.
		MainEntityType dt = EntityMetadataCache.getDataEntityType(ImInvacc.getBalTb());
		selectorSet.addAll(dt.getAllFields().keySet());
		DataSet ds = QueryServiceHelper.queryDataSet("ReserveHelper",
				ImInvacc.getBalTb(), String.join(",", selectorSet), qFilters, null);

		return getAvbbaseqty(ds);
	}

	/**
	 * 获取可供基本数量
	 * 
	 * @param ds
	 * @return
	 */
	public static DataSet getAvbbaseqty(DataSet ds) {
		// 按库存余额表汇总所有的预留数量
		DataSet reserveData = QueryServiceHelper.queryDataSet("ReserveHelper",
				"sbs_reservation",
				"supplybillid,reserveqty,reservebaseqty,reserveunit2ndqty",
				new QFilter[] { new QFilter("supplyformid", "=", ImInvacc.getBalTb()) }, null);
		// Sums every reservation on the balance table, with no ID or quantity filter, and casts
		// supplybillid to Long to match the balance id.
		DataSet invaccSumReserve = reserveData.select("Cast(supplybillid as Long) supplybillid,reservebaseqty,reserveqty,reserveunit2ndqty").groupBy(new String[] { "supplybillid" }).sum("reservebaseqty")
				.sum("reserveqty").sum("reserveunit2ndqty").finish();
		// ds must hold id, baseqty, qty, qty2nd and the three lock columns, because the selects
		// below name them. Names are lowercased so the string edits below match.
		List<String> invaccFields = getDataSetCols(ds);
		List<String> reserveFields = getDataSetCols(invaccSumReserve);
		// 执行leftJoin
		JoinHint hint = new JoinHint();
		// Null-as-zero fills the right side for unmatched balances; the CASE columns added below
		// repeat that guard.
		hint.setNullAsZero(true);
		DataSet qty = ds.join(invaccSumReserve, JoinType.LEFT).on("id", "supplybillid")
				.hint(hint)// 左边有值，右边无值的情况，用0值填补
				.select(invaccFields.toArray(new String[0]), reserveFields.toArray(new String[0])).finish();
		// 处理空值的情况
		invaccFields.add("case when reserveqty is Null then 0 else reserveqty end as reserveqty");
		invaccFields.add("case when reservebaseqty is Null then 0 else reservebaseqty end as reservebaseqty");
		invaccFields.add("case when reserveunit2ndqty is Null then 0 else reserveunit2ndqty end as reserveunit2ndqty");
		DataSet avbbaseqty = qty.select(invaccFields.toArray(new String[0]));
		// As in getInvaccAvbQtys, each reservation column becomes lock plus reservation under its
		// own name.
		String[] fieldNames = avbbaseqty.getRowMeta().getFieldNames();
		// 预留数量加上冻结数量
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals("reserveqty")) {
				fieldNames[i] = "lockqty + reserveqty AS reserveqty";
			}
			if (fieldNames[i].equals("reservebaseqty")) {
				fieldNames[i] = "lockbaseqty + reservebaseqty AS reservebaseqty";
			}
			if (fieldNames[i].equals("reserveunit2ndqty")) {
				fieldNames[i] = "lockqty2nd + reserveunit2ndqty AS reserveunit2ndqty";
			}
		}
		avbbaseqty = avbbaseqty.select(fieldNames);
		List<String> invaccFields1 = getDataSetCols(avbbaseqty);
		// Appends the available quantity per unit and reservoeqty, a copy of the combined base
		// reservation. Any input column already named avbbaseqty is removed so the computed one
		// does not clash.
		invaccFields1.add("(baseqty-reservebaseqty) as avbbaseqty");
		invaccFields1.add("(qty-reserveqty) as avbbqty");
		invaccFields1.add("(qty2nd-reserveunit2ndqty) as avbbtndqty");
		invaccFields1.add("reservebaseqty as reservoeqty");
		invaccFields1.remove("avbbaseqty");
		return avbbaseqty.select(invaccFields1.toArray(new String[0]));
	}

	private static List<String> getDataSetCols(DataSet ds) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();
		int count = fields.length;
		List<String> list = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Lowercasing lets later equals and remove calls on these names match whatever case
			// the row meta uses.
			list.add(fields[i].getName().toLowerCase());
		}
		return list;
	}

	/**
	 * 撤销释放预留，恢复被释放的预留数量
	 * <p>
	 * 将释放的数量加回原预留记录上，并删除释放记录。
	 * </p>
	 * 
	 */
	public static void unDoReleaseReserve(String opName, Long[] billIds) {

		// Release records are found by opName, so a blank one is rejected before any work.
		if (StringUtils.isBlank(opName))
			throw new KDBizException(getMsgOpNameError());

		// Each bill is restored on its own. The release records are then deleted after the loop,
		// except those of bills whose stock no longer covers the release, which keep them.
		List<Long> restoredIds = new ArrayList<>(billIds.length);
		for (Long billId : billIds) {
			if (unReleaseOneBill(billId, opName)) {
				restoredIds.add(billId);
			}
		}
		// 删除记录
		QFilter delFs = new QFilter("billid", "in", restoredIds);
		delFs.and("op", "=", opName);
		DeleteServiceHelper.delete("sbs_reserve_release", delFs.toArray());
	}

	private static String getMsgOpNameError() {
		return ResManager.loadKDString("opName不能为空。", "ReserveHelper_2", "scmc-sbs-form", new Object[0]);
	}

	/**
	 * Returns true when the bill has nothing to restore or its reservations were added back, and
	 * false when a balance lacks stock. unDoReleaseReserve uses the result to decide whether to
	 * delete the bill's release rows.
	 */
	private static boolean unReleaseOneBill(Long billId, String opName) {
		// 找到预留ID
		QFilter fs = new QFilter("billid", "=", billId);
		fs.and("op", "=", opName);
		DataSet releaseData = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reserve_release",
				"reserveid,releaseqty,reservereleaseqty,releaseunit2ndqty",
				fs.toArray(), null);
		// All reservations are read so that each release row can be mapped to its supply balance
		// through reserveid.
		DataSet reserveData = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reservation",
				"supplybillid,id",
				null, null);

		JoinDataSet join = releaseData.join(reserveData, JoinType.INNER);
		DataSet finish = join.on("reserveid", "id")
				.select(new String[] { "Cast(supplybillid as Long) supplybillid", "releaseqty", "reservereleaseqty", "releaseunit2ndqty" }).finish();
		// 计算出库存余额的改变数量
		DataSet groupBy = finish.groupBy(new String[] { "supplybillid" }).sum("releaseqty").sum("reservereleaseqty").sum("releaseunit2ndqty").finish();
		// value holds, in order, the summed base, main and second-unit release of one balance,
		// matching the avbbaseqty, avbbqty and avbbtndqty checks below.
		Map<Long, BigDecimal[]> valueMap = new HashMap<>();
		BigDecimal[] value = null;
		for (Row row : groupBy) {
			// 按顺序依次放入
			value = new BigDecimal[3];
			value[0] = row.getBigDecimal("releaseqty");
			value[1] = row.getBigDecimal("reservereleaseqty");
			value[2] = row.getBigDecimal("releaseunit2ndqty");
			valueMap.put(row.getLong("supplybillid"), value);
		}
		groupBy.close();
		// No release row joined to a reservation, so there is nothing to check or add back, and
		// the bill counts as restored.
		if (valueMap.isEmpty()) {
			return true;
		}
		// 判断一下，如果库存可供数量减掉释放数量是小于0的话，不能恢复
		// 各类型库存可供数量
		Long accId = null;
		// Restoring is allowed only if every balance keeps a non-negative available quantity in
		// all three units after taking back its release. Example: avbbaseqty 50 with 20 released
		// leaves 30, allowed. With 60 released it leaves -10, so false returns before any update.
		try (DataSet invaccAvbQtys = getInvaccAvbQtys(null, valueMap.keySet()).select(new String[] { "id", "avbbaseqty", "avbbqty", "avbbtndqty" })) {
			for (Row row : invaccAvbQtys) {
				// 获取对应的数据
				accId = row.getLong("id");
				value = valueMap.get(accId);
				if (row.getBigDecimal("avbbaseqty").subtract(value[0]).compareTo(BigDecimal.ZERO) >= 0
						&& row.getBigDecimal("avbbqty").subtract(value[1]).compareTo(BigDecimal.ZERO) >= 0
						&& row.getBigDecimal("avbbtndqty").subtract(value[2]).compareTo(BigDecimal.ZERO) >= 0) {
					continue;
				} else {
					return false;

				}
			}
		}
		QFilter releaseFs = new QFilter("billid", "=", billId);
		releaseFs.and("op", "=", opName);
		// The release rows are read again so that each row adds its released amounts back onto its
		// own reservation, not onto the balance total.
		DataSet unDoReleaseData = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reserve_release",
				"reserveid,releaseqty,reservereleaseqty,releaseunit2ndqty",
				releaseFs.toArray(), null);
		// 批量更新原预留记录——恢复释放数量
		List<Object[]> params = new ArrayList<>();
		for (Row row : unDoReleaseData) {
			Object[] param = new Object[4];
			// freservebaseqty
			param[0] = row.getBigDecimal("releaseqty");
			// freserveqty
			param[1] = row.getBigDecimal("reservereleaseqty");
			// freserveunit2ndqty
			param[2] = row.getBigDecimal("releaseunit2ndqty");
			// fid
			param[3] = row.getLong("reserveid");
			params.add(param);
		}
		unDoReleaseData.close();
		if (!params.isEmpty()) {
			// One parameterized update per release row, run as a batch on the scm route; the
			// parameter order follows the placeholders.
			String sql = "update t_sbs_reservation set freservebaseqty = freservebaseqty + ?,"
					+ "freserveqty = freserveqty + ?,freserveunit2ndqty = freserveunit2ndqty + ? where  fid = ? ";
			DB.executeBatch(DBRoute.of("scm"), sql, params);
		}
		return true;
	}

	/**
	 * 按单据体撤销释放预留，恢复被释放的预留数量
	 * <p>
	 * 将释放的数量加回原预留记录上，并删除释放记录。
	 * </p>
	 * 
	 */
	public static void unReleaseOneBillByEntryIds(String opName, Long[] entryIds) {
		// 找到预留ID
		QFilter fs = new QFilter("entryid", "in", entryIds);
		// Same flow as unReleaseOneBill, but scoped to demand entry rows of opName, with no
		// result. When stock is short it just returns, and reservations and release rows stay
		// unchanged.
		fs.and("op", "=", opName);
		DataSet releaseData = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reserve_release",
				"reserveid,releaseqty,reservereleaseqty,releaseunit2ndqty",
				fs.toArray(), null);
		DataSet reserveData = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reservation",
				"supplybillid,id",
				null, null);

		JoinDataSet join = releaseData.join(reserveData, JoinType.INNER);
		DataSet finish = join.on("reserveid", "id")
				.select(new String[] { "Cast(supplybillid as Long) supplybillid", "releaseqty", "reservereleaseqty", "releaseunit2ndqty" }).finish();
		// 计算出库存余额的改变数量
		DataSet groupBy = finish.groupBy(new String[] { "supplybillid" }).sum("releaseqty").sum("reservereleaseqty").sum("releaseunit2ndqty").finish();
		Map<Long, BigDecimal[]> valueMap = new HashMap<>();
		BigDecimal[] value = null;
		for (Row row : groupBy) {
			// 按顺序依次放入
			value = new BigDecimal[3];
			value[0] = row.getBigDecimal("releaseqty");
			value[1] = row.getBigDecimal("reservereleaseqty");
			value[2] = row.getBigDecimal("releaseunit2ndqty");
			valueMap.put(row.getLong("supplybillid"), value);
		}
		groupBy.close();
		// Returns before the delete, so release rows that joined no reservation stay in place.
		if (valueMap.isEmpty()) {
			return;
		}
		// 判断一下，如果库存可供数量减掉释放数量是小于0的话，不能恢复
		// 各类型库存可供数量
		Long accId = null;
		try (DataSet invaccAvbQtys = getInvaccAvbQtys(null, valueMap.keySet()).select(new String[] { "id", "avbbaseqty", "avbbqty", "avbbtndqty" })) {
			for (Row row : invaccAvbQtys) {
				// 获取对应的数据
				accId = row.getLong("id");
				value = valueMap.get(accId);
				if (row.getBigDecimal("avbbaseqty").subtract(value[0]).compareTo(BigDecimal.ZERO) >= 0
						&& row.getBigDecimal("avbbqty").subtract(value[1]).compareTo(BigDecimal.ZERO) >= 0
						&& row.getBigDecimal("avbbtndqty").subtract(value[2]).compareTo(BigDecimal.ZERO) >= 0) {
					continue;
				} else {
					return;

				}
			}
		}
		QFilter releaseFs = new QFilter("entryid", "in", entryIds);
		releaseFs.and("op", "=", opName);
		DataSet unDoReleaseData = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reserve_release",
				"reserveid,releaseqty,reservereleaseqty,releaseunit2ndqty",
				releaseFs.toArray(), null);
		// 批量更新原预留记录——恢复释放数量
		List<Object[]> params = new ArrayList<>();
		for (Row row : unDoReleaseData) {
			Object[] param = new Object[4];
			// freservebaseqty
			param[0] = row.getBigDecimal("releaseqty");
			// freserveqty
			param[1] = row.getBigDecimal("reservereleaseqty");
			// freserveunit2ndqty
			param[2] = row.getBigDecimal("releaseunit2ndqty");
			// fid
			param[3] = row.getLong("reserveid");
			params.add(param);
		}
		unDoReleaseData.close();
		if (!params.isEmpty()) {
			String sql = "update t_sbs_reservation set freservebaseqty = freservebaseqty + ?,"
					+ "freserveqty = freserveqty + ?,freserveunit2ndqty = freserveunit2ndqty + ? where  fid = ? ";
			DB.executeBatch(DBRoute.of("scm"), sql, params);
		}
		// fs still holds the entryid and op filter, so the delete removes the same release rows
		// that were read and added back.
		DeleteServiceHelper.delete("sbs_reserve_release", fs.toArray());
	}

	/**
	 * 释放需求单下所有预留
	 * 
	 * @param billName
	 *            业务单据表单名
	 * @param idArr
	 *            业务单据ID
	 * @param opName
	 *            操作名称
	 */
	public static void doReleaseReserve(String billName, Long[] idArr, String opName) {
		// 存在预留
		// 存入记录，清除预留
		List<String> idStrs = getStrings(idArr);
		// This bill form's reservations with a positive base quantity on the given demand bills.
		QFilter fs = new QFilter("demandid", "in", idStrs);
		fs.and("demandformid", "=", billName);
		fs.and("reservebaseqty", ">", 0);
		try (DataSet record = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reservation",
				"demandid,demandentryid,reservebaseqty,reserveqty,reserveunit2ndqty,id",
				fs.toArray(), null)) {
			List<DynamicObject> relaseInfos = new ArrayList<>();
			DynamicObject relaseInfo = null;
			// idStrs is rebuilt from the rows found, so the update touches only bills with
			// positive reservations. A bill with several rows appears several times, which only
			// repeats a placeholder.
			idStrs = new ArrayList<>(idArr.length);
			for (Row row : record) {
				// Each reservation row becomes one release record holding its three quantities,
				// its reservation ID, its demand bill and entry, and opName, which the undo
				// methods filter on.
				relaseInfo = BusinessDataServiceHelper.newDynamicObject("sbs_reserve_release");
				relaseInfo.set("entryid", Long.valueOf(row.getString("demandentryid")));
				relaseInfo.set("releaseqty", row.get("reservebaseqty"));
				relaseInfo.set("reservereleaseqty", row.get("reserveqty"));
				relaseInfo.set("releaseunit2ndqty", row.get("reserveunit2ndqty"));
				relaseInfo.set("reserveid", row.get("id"));
				relaseInfo.set("billid", Long.valueOf(row.getString("demandid")));// 业务单据ID
				// 操作名称
				relaseInfo.set("op", opName);
				relaseInfos.add(relaseInfo);
				idStrs.add(row.getString("demandid"));
			}
			if (!relaseInfos.isEmpty()) {
				// 保存释放记录
				SaveServiceHelper.save(relaseInfos.toArray(new DynamicObject[relaseInfos.size()]));
				// 直接用sql批量清零预留数量
				StringBuffer sb = new StringBuffer();
				// The release records are saved before this update zeroes the quantities, so the
				// old values are kept. The reservation rows themselves remain; only their
				// quantities become 0.
				sb.append(
						"UPDATE t_sbs_reservation SET freservebaseqty = 0,freserveqty = 0,freserveunit2ndqty = 0 WHERE fdemandformid = ? and fdemandid in (");

				// Example: billName F and two found bills give SQL ending in "fdemandid in (?,?)"
				// with params [F, id1, id2].
				Object[] param = new Object[idStrs.size() + 1];
				param[0] = billName;
				int len = idStrs.size();
				// 0号下标为billName，单据ID从1号下标开始
				for (int i = 0; i < len; i++) {
					if (i != 0) {
						sb.append(',');
					}
					sb.append('?');
					param[i + 1] = idStrs.get(i);
				}
				sb.append(')');
				DB.execute(DBRoute.of("scm"), sb.toString(), param);
			}
		}
	}

	/**
	 * 按单据体释放需求单预留
	 * 
	 * @param billName
	 *            业务单据表单名
	 * @param idArr
	 *            业务单据体ID
	 * @param opName
	 *            操作名称
	 */
	public static void doReleaseReserveOneBillByEntryIds(String billName, Long[] idArr, String opName) {
		// 存在预留
		// 存入记录，清除预留
		List<String> idStrs = getStrings(idArr);
		// Same as doReleaseReserve, but selection and zeroing go by demand entry ID.
		QFilter fs = new QFilter("demandentryid", "in", idStrs);
		fs.and("demandformid", "=", billName);
		fs.and("reservebaseqty", ">", 0);
		try (DataSet record = QueryServiceHelper.queryDataSet(ReserveHelper.class.getName(),
				"sbs_reservation",
				"demandid,demandentryid,reservebaseqty,reserveqty,reserveunit2ndqty,id",
				fs.toArray(), null)) {
			List<DynamicObject> relaseInfos = new ArrayList<>();
			DynamicObject relaseInfo = null;
			// Rebuilt from the entry IDs actually found, so entries without positive reservations
			// are not updated.
			idStrs = new ArrayList<>(idStrs.size());
			for (Row row : record) {
				relaseInfo = BusinessDataServiceHelper.newDynamicObject("sbs_reserve_release");
				relaseInfo.set("entryid", Long.valueOf(row.getString("demandentryid")));
				relaseInfo.set("releaseqty", row.get("reservebaseqty"));
				relaseInfo.set("reservereleaseqty", row.get("reserveqty"));
				relaseInfo.set("releaseunit2ndqty", row.get("reserveunit2ndqty"));
				relaseInfo.set("reserveid", row.get("id"));
				relaseInfo.set("billid", Long.valueOf(row.getString("demandid")));// 业务单据ID
				// 操作名称
				relaseInfo.set("op", opName);
				relaseInfos.add(relaseInfo);
				idStrs.add(row.getString("demandentryid"));
			}
			if (!relaseInfos.isEmpty()) {
				// 保存释放记录
				SaveServiceHelper.save(relaseInfos.toArray(new DynamicObject[relaseInfos.size()]));
				// 直接用sql批量清零预留数量
				StringBuffer sb = new StringBuffer();
				sb.append(
						"UPDATE t_sbs_reservation SET freservebaseqty = 0,freserveqty = 0,freserveunit2ndqty = 0 WHERE fdemandformid = ? and fdemandentryid in (");

				Object[] param = new Object[idStrs.size() + 1];
				param[0] = billName;
				int len = idStrs.size();
				// 0号下标为billName，单据体ID从1号下标开始
				for (int i = 0; i < len; i++) {
					if (i != 0) {
						sb.append(',');
					}
					sb.append('?');
					param[i + 1] = idStrs.get(i);
				}
				sb.append(')');
				DB.execute(DBRoute.of("scm"), sb.toString(), param);
			}
		}
	}

	/**
	 * The reservation filters compare demand IDs as strings, so numeric IDs are converted first.
	 */
	private static List<String> getStrings(Long[] idArr) {
		List<String> idStrs = new ArrayList<>(idArr.length);
		for (Long item : idArr) {
			idStrs.add(item.toString());
		}
		return idStrs;
	}

	/**
	 * 获取库存余额表ID
	 * 
	 * @param invaccNeedQty
	 *            key为余额表ID,数量字段名
	 */
	private static List<String> getAcctIds(Map<String, BigDecimal> invaccNeedQty) {
		// Keys have the form "<balance id>,<field name>". Example: "1001,reserveqty" yields
		// "1001".
		List<String> invAcctIds = new ArrayList<>(invaccNeedQty.size());
		for (String invId : invaccNeedQty.keySet()) {
			// 取逗号前的余额表ID
			invAcctIds.add(invId.split(",")[0]);
		}
		return invAcctIds;
	}

	/**
	 * 获取单位换算率 srcUnitDyc->desUnitDyc
	 * 
	 * @param materialDyc
	 *            物料
	 * @param srcUnitDyc
	 *            源单位
	 * @param desUnitDyc
	 *            目标单位
	 * @return 换算率,保留10位小数;参数为空或无换算关系时返回0
	 */
	public static BigDecimal getUnitRateConv(DynamicObject materialDyc, DynamicObject srcUnitDyc, DynamicObject desUnitDyc) {
		// Returns 0 for a null argument, or when the conversion is missing or its numerator is
		// zero, and 1 for the same unit. Otherwise it is numerator over denominator at 10
		// decimals, half up. Example: 1 over 12 gives 0.0833333333.
		BigDecimal unitRate = BigDecimal.ZERO;
		// 物料或单位为空
		if (materialDyc == null || srcUnitDyc == null || desUnitDyc == null) {
			return unitRate;
		}
		Long srcUnitId = (Long) srcUnitDyc.getPkValue();
		Long desUnitId = (Long) desUnitDyc.getPkValue();
		if (srcUnitId.longValue() == desUnitId.longValue()) {
			// 同一个单位
			unitRate = BigDecimal.ONE;
		} else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) materialDyc.getPkValue(), srcUnitId, desUnitId);

			// 查到单位换算关系
			if (muConv != null && muConv.getInt("numerator") != 0) {
				// int与int相除
				unitRate = new BigDecimal(muConv.getInt("numerator")).divide(new BigDecimal(muConv.getInt("denominator")), 10,
						RoundingMode.HALF_UP);
			}
		}
		return unitRate;
	}

	/**
	 * 获取组织下的物料库存信息
	 * 
	 * @param orgDyc
	 * @param materialDyc
	 * @return
	 */
	public static DynamicObject getInvMaterial(DynamicObject orgDyc, DynamicObject materialDyc) {
		if (materialDyc == null || orgDyc == null) {
			return null;
		}
		// Inventory, purchase and sales info records point to the material through masterid; any
		// other object is taken as the material itself.
		Object masterId = null;
		// 不是物料业务信息时，直接取物料主键
		if (!"bd_materialinventoryinfo".equals(materialDyc.getDataEntityType().getName())
				&& !"bd_materialpurchaseinfo".equals(materialDyc.getDataEntityType().getName())
				&& !"bd_materialsalinfo".equals(materialDyc.getDataEntityType().getName())) {
			masterId = materialDyc.getPkValue();
		} else {
			// 物料业务信息取主物料
			masterId = materialDyc.getDynamicObject("masterid").getPkValue();
		}
		// Queries inventory info of that material available to the organization, selecting
		// masterid.auxptyunit and unitconvertdir, and returns the first row or null if none.
		QFilter masterIdf = new QFilter("masterid", "=", masterId);
		DynamicObjectCollection invMatDycs = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", (Long) orgDyc.getPkValue(),
				masterIdf, "masterid.auxptyunit,unitconvertdir");
		return invMatDycs.isEmpty() ? null : invMatDycs.get(0);
	}

	/**
	 * 获取物料主数据
	 * 
	 * @param materialDyc
	 * @return
	 */
	public static DynamicObject getMasterMaterial(DynamicObject materialDyc) {
		if (materialDyc == null) {
			return null;
		}
		// The same three info types map to their masterid material; any other object is returned
		// unchanged.
		if ("bd_materialinventoryinfo".equals(materialDyc.getDataEntityType().getName())
				|| "bd_materialpurchaseinfo".equals(materialDyc.getDataEntityType().getName())
				|| "bd_materialsalinfo".equals(materialDyc.getDataEntityType().getName())) {
			materialDyc = materialDyc.getDynamicObject("masterid");
		}
		return materialDyc;
	}

	/**
	 * 获取BOTP源头单据，过滤掉源头单据已有预留记录的单据
	 * 
	 * @param formId
	 * @param ids
	 * @return 源头单据未预留的单据ID
	 */
	public static List<Object> getReserveIds(String formId, List<Object> ids) {
		// 获取业务单据对应的源头单据
		Set<Long> srcBillIds = new HashSet<>(16);
		// ids must hold Long values, since they are copied into a Long array.
		Map<Long, Set<Long>> srcIdsMap = getSrcBotpIds(formId, ids.toArray(new Long[ids.size()]));
		for (Set<Long> srcIds : srcIdsMap.values()) {
			srcBillIds.addAll(srcIds);
		}
		// No bill has a source bill, so every input ID is returned as given.
		if (srcBillIds.isEmpty()) {
			return ids;
		}
		// 获取源头单据中已经预留的单据ID
		QFilter reF = new QFilter("bill_id", "in", srcBillIds);
		// A source bill counts as reserved when msmod_reserve_record has any row for it, whatever
		// its quantity.
		DataSet reserveRecords = QueryServiceHelper.queryDataSet(
				ReserveHelper.class.getName() + ":checkSrcReserve",
				"msmod_reserve_record",
				"bill_id",
				reF.toArray(), null);
		Set<Long> reserveBillIds = new HashSet<>(16);
		while (reserveRecords.hasNext()) {
			Row row = reserveRecords.next();
			reserveBillIds.add(row.getLong("bill_id"));
		}
		reserveRecords.close();
		if (reserveBillIds.isEmpty()) {
			// 源头单据都未预留
			return ids;
		}
		// Keeps bills with no source bill, or with no reserved source bill. Example: bill 10 with
		// sources {100, 101}, where 101 is reserved, is dropped. removeAll edits the sets inside
		// srcIdsMap, which is local to this call.
		List<Object> resBillIds = new ArrayList<>(ids.size());
		for (Object pkId : ids) {
			Set<Long> srcIds = srcIdsMap.get(pkId);
			if (srcIds == null || srcIds.isEmpty()) {
				// 没有源头单据
				resBillIds.add(pkId);
			} else {
				if (srcIds.removeAll(reserveBillIds)) {
					// 源头单据存在预留，不返回
				} else {
					resBillIds.add(pkId);
				}
			}
		}
		return resBillIds;
	}

	/**
	 * 获取BOTP源头单据ID
	 * 
	 * @param formId
	 * @param billIds
	 *            当前单据ID
	 * @return 当前单据ID对应的源头单据ID
	 */
	private static Map<Long, Set<Long>> getSrcBotpIds(String formId, Long[] billIds) {
		// Each key is a current bill ID; its value is the set of bill IDs of all its source nodes,
		// with duplicates removed.
		Map<Long, Set<Long>> srcBillIds = new HashMap<>(16);
		Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper
				.loadBillLinkUpNodes(formId, billIds, false);
		for (Map.Entry<Long, BFRowLinkUpNode> UpNode : linkUpNodes.entrySet()) {
			List<BFRowLinkUpNode> srcNodes = UpNode.getValue().findAllSourceNodes();
			Set<Long> ids = new HashSet<>(srcNodes.size());
			// 一个业务单据一个或多个源头单据
			for (BFRowLinkUpNode row : srcNodes) {
				ids.add(row.getRowId().getBillId());
			}
			srcBillIds.put(UpNode.getKey(), ids);
		}
		return srcBillIds;
	}

}
