/*
 * Posts the serial numbers entered on a supplement record (sbs_snsupplement, keyed by inventory
 * account id) into serial-number master files, and can reverse one such posting. handleSupple
 * reads the supplement header and the uniqueness-control settings. It builds a dataset of
 * unhandled entries left-joined to matching master files and finds or creates one move track for
 * the account. It then checks every row and writes master files and link rows in batches only if
 * no error was collected. handleSuppleDelete checks that a master file's final trail is still the
 * given link, then deletes the link, deletes or resets the master file, and removes the matching
 * supplement entry. Bad arguments throw KDBizException; validation failures come back as a list of
 * messages.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;

public class SerialNumberSupOperator {

	/**
	 * Rows per DB.executeBatch call in batchDoSqlParams.
	 */
	private static int SNSET_LIMIT = 1000;
	/**
	 * Maximum number of unhandled entries one handleSupple run accepts; getSuppleSNDataSet throws
	 * above it. It also sizes the working collections.
	 */
	private static int SNSET_LIMIT_CHECK = 100000;
	/**
	 * The aliases given here (entryid, sn, note, createorg and so on) become field names of the
	 * joined dataset that handleSupple reads row by row.
	 */
	private static final String SUPPLEMENT_SELECTS = "entryentity.id as entryid,"
			+ "entryentity.sn as sn,"
			+ "entryentity.note as note,"
			+ "material,"
			+ "entryentity.createorg as createorg,"
			+ "lotnumber,"
			+ "auxpty";
	/**
	 * Turns master-file status codes into localized labels for error messages; a code not in this
	 * map prints as null.
	 */
	private static Map<String, String> snStatusENToCN = new HashMap<String, String>(5);
	static {
		snStatusENToCN.put("A", ResManager.loadKDString("待入库", "SerialNumberSupOperator_3", "scmc-sbs-form", new Object[0]));
		snStatusENToCN.put("B", ResManager.loadKDString("在库", "SerialNumberSupOperator_4", "scmc-sbs-form", new Object[0]));
		snStatusENToCN.put("C", ResManager.loadKDString("待出库", "SerialNumberSupOperator_5", "scmc-sbs-form", new Object[0]));
		snStatusENToCN.put("D", ResManager.loadKDString("出库", "SerialNumberSupOperator_6", "scmc-sbs-form", new Object[0]));
		snStatusENToCN.put("E", ResManager.loadKDString("调拨在途", "SerialNumberSupOperator_7", "scmc-sbs-form", new Object[0]));
	}

	/**
	 * 
	 * @param invaccid:台账id
	 * @return 补录错误信息
	 */
	public static List<String> handleSupple(Long invaccid) {
		// An id of 0 is treated the same as a missing id.
		if (invaccid == null || invaccid.equals(0L)) {
			throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberSupOperator_8", "scmc-sbs-form", new Object[0]));
		}
		List<String> errors = new ArrayList<>(20);
		// 加载sbs_snsupplement表单
		DynamicObject supRel = QueryServiceHelper.queryOne("sbs_snsupplement",
				"id,material,invorg,warehouse,location,lotnumber,auxpty",
				new QFilter("invaccid", "=", invaccid).toArray());

		// 查询补录关系
		if (supRel != null) {
			// 补录关系id
			long suprelid = supRel.getLong("id");
			// 物料信息
			Long materialmasterid = supRel.getLong("material");
			// 查询参数配置：序列号参数控制
			Set<String> snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
			// 待处理序列号数据集
			try (DataSet serialNumberDataSet = getSuppleSNDataSet(invaccid, materialmasterid, snUnqctrl);) {
				// 查询或新增序列号轨迹
				Long snmoveTrackId = getSnmoveTrack(invaccid, supRel);

				// Parameters are only collected during the loop. Master-file and link writes
				// happen after every row has passed, so one bad row blocks all of them, although
				// the track from getSnmoveTrack may already exist.
				List<Object[]> snmainfInsertParams = new ArrayList<>(SNSET_LIMIT_CHECK);
				List<Object[]> snmainfUpdateParams = new ArrayList<>(SNSET_LIMIT_CHECK);
				List<Object[]> sntrackrelInsertParams = new ArrayList<>(SNSET_LIMIT_CHECK);
				// 序列号unq集合
				Set<String> snNumberUnqs = new HashSet<String>(SNSET_LIMIT_CHECK);
					// Each row is one unhandled entry plus the columns of its matched master file;
					// mainfileid is empty when no master file matched.
					for (Row row : serialNumberDataSet) {
						boolean errorFlag = false;
						String snnumber = row.getString("sn");
						// 申请组织
						Long createorg = row.getLong("createorg");
						String lotnum = row.getString("lotnumber");
						// 序列号对应主档id
						Long mainfileid = row.getLong("mainfileid");
						Long auxpty = row.getLong("auxpty");
						String note = row.getString("note");
						// 校验
						String snNumberUnq = buildSnunqstr(snUnqctrl, snnumber, materialmasterid, createorg, lotnum);
						if (snNumberUnqs.contains(snNumberUnq)) {
							errorFlag = true;
							errors.add(
									String.format(ResManager.loadKDString("序列号“%s”重复。", "SerialNumberSupOperator_9", "scmc-sbs-form", new Object[0]), snnumber)
							);
						} else {
							snNumberUnqs.add(snNumberUnq);
						}
						// An existing master file is reusable only if its material matches the
						// header, its status is B and it has no final trail link.
						if (!isEmpty(mainfileid)) {
							Long finalaudittrailid = row.getLong("finalaudittrailid");
							String snstatus = row.getString("snstatus");
							// 判断主档对应物料是否不一致
							if (!materialmasterid.equals(row.getLong("mfmaterialid"))) {
								errorFlag = true;
								errors.add(String.format(ResManager.loadKDString("序列号“%s”对应物料与单据上不一致。", "SerialNumberSupOperator_10", "scmc-sbs-form", new Object[0]), snnumber));
							}
							// 判断snstatus是非为"B"
							if (!"B".equals(snstatus)) {
								errorFlag = true;
								errors.add(
										String.format(ResManager.loadKDString("引用了错误状态的序列号：%1$s-%2$s。", "SerialNumberSupOperator_11", "scmc-sbs-form", new Object[0]), snnumber,
												snStatusENToCN.get(snstatus))
								);
							}
							// 是否被占用该序列 是 错误
							if (!isEmpty(finalaudittrailid)) {
								errorFlag = true;
								errors.add(
										String.format(ResManager.loadKDString("序列号“%s”已被其它库存记录引用,请到序列号主档查询当前位置。", "SerialNumberSupOperator_12", "scmc-sbs-form", new Object[0]), snnumber,
												snStatusENToCN.get(snstatus))
								);
							}
						}
						// 没有校验出错误，准备待插入、更新对象
						if (!errorFlag) {
							// 新增一个生成之后的追踪数据关联id
							Long relid = SNBillConfigHelper.genId("t_bd_snmovetrack_rel");
							// New master file: status B, source type sbs_snsupplement, bill id set
							// to the account, final trail set to relid, and fmasterid equal to its
							// own id. Array positions follow the column list of the insert below.
							if (isEmpty(mainfileid)) {
								// 新增一个生成之后的主档数据id
								mainfileid = SNBillConfigHelper.genId("t_bd_snmainfile");
								// 主档插入参数
								snmainfInsertParams.add(new Object[] {
										mainfileid,snnumber,materialmasterid,createorg,lotnum,"B",Boolean.TRUE,"1",invaccid,"sbs_snsupplement","1", "C",1,relid,auxpty,note,1401417099242528768L,mainfileid
								});
							} else {
								// An existing master file gets its final trail pointed at the new
								// link and its comment overwritten; the order matches the update's
								// placeholders.
								snmainfUpdateParams.add(new Object[] { relid, note,mainfileid });
							}
							// Every accepted row gets one link row joining its master file to the
							// shared track. Its id equals the ffinalaudittrailid just written,
							// which is what handleSuppleDelete later checks.
							sntrackrelInsertParams.add(new Object[] { relid, mainfileid, snmoveTrackId });
						}
					}
					// Any error at all skips every write, including marking entries handled, so
					// the caller can correct and rerun.
					if (errors.isEmpty()) {
						// 插入
						if (snmainfInsertParams.size() > 0) {
							String snmainfInsertSql = "insert into t_bd_snmainfile(fid,fnumber,fmaterialid,finvorgid,flotnumber,fsnstatus,fisimport,fsbillinvfluctuation,fbillid,fsourcebilltype,fenable,fstatus,fincreaseinvcounter,ffinalaudittrailid,fauxptyid,fcomment,fmasterfiletypeid,fmasterid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
							batchDoSqlParams(snmainfInsertParams, snmainfInsertSql);
						}
						// 更新
						if (snmainfUpdateParams.size() > 0) {
							String snmainfUpdateSql = "update t_bd_snmainfile set ffinalaudittrailid = ?, fcomment = ? where fid = ?";
							batchDoSqlParams(snmainfUpdateParams, snmainfUpdateSql);
						}
						if (sntrackrelInsertParams.size() > 0) {
							String sntrackrelInsertSql = "insert into t_bd_snmovetrack_rel(fid,fsnmainfileid,ftrackid) values(?,?,?)";
							batchDoSqlParams(sntrackrelInsertParams, sntrackrelInsertSql);
						}
						// 将已处理的序列号更新为已处理
						String suppleEntryUpdateSql = "update t_sbs_snsupplement_e set fishandle = '1' where fid = ?";
						// Matches on the header id, so every entry row of this supplement is
						// flagged, not only the rows processed in this run.
						DB.execute(DBRoute.of("scm"), suppleEntryUpdateSql, new Object[] { suprelid });
					}
				}
			}
		return errors;
	}


	/**
	 * 分批处理
	 * @param params 
	 * @param snmainfInsertSql
	 */
	private static void batchDoSqlParams(List<Object[]> params, String snmainfInsertSql) {
		// Full chunks first, then the remainder; for example, 2500 rows give batches 0-999 and
		// 1000-1999, then 2000-2499. With an empty list neither step runs.
		for (int i = 0; i < params.size() / SNSET_LIMIT; i++) {
			List<Object[]> insertList = params.subList(i * SNSET_LIMIT, (i + 1) * SNSET_LIMIT);
			executeBatchSql(insertList, snmainfInsertSql);
		}
		if (params.size() % SNSET_LIMIT != 0) {
			List<Object[]> insertList = params.subList(params.size() / SNSET_LIMIT * SNSET_LIMIT, params.size());
			executeBatchSql(insertList, snmainfInsertSql);
		}
	}

	/**
	 * Reuses the track whose bill id and current account id both equal invaccid. Otherwise it
	 * creates one from the header's org, warehouse, location and lot; all link rows of the run
	 * share this id.
	 */
	private static Long getSnmoveTrack(Long invaccid, DynamicObject supRel) {
		DynamicObject snmoveTrack = QueryServiceHelper.queryOne("bd_snmovetrack", "id as trackid",
				new QFilter("billid", "=", invaccid).and("nowinvaccid", "=", invaccid).toArray());
		if (snmoveTrack == null) {
			String sntrackInsertSql = "insert into t_bd_snmovetrack(fid,fsnmainfileid,fbillstatus,fbillid,fbllentityid,fkeeporgid,fwarehouseid,flocationid,finlotnum,fincreaseinvcounter,fbalancetype,fnowinvaccid,fauditdate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// snmoveTrack 初始化
			Object[] sntrackInsertParam = new Object[13];
			Long snmoveTrackId = DB.genLongId("t_bd_snmovetrack");
			sntrackInsertParam[0] = snmoveTrackId;
			// 0 because the track is shared by many master files rather than belonging to one.
			sntrackInsertParam[1] = 0;
			sntrackInsertParam[2] = "C";
			sntrackInsertParam[3] = invaccid;
			sntrackInsertParam[4] = "sbs_snsupplement";
			sntrackInsertParam[5] = supRel.getLong("invorg");
			sntrackInsertParam[6] = supRel.getLong("warehouse");
			sntrackInsertParam[7] = supRel.getLong("location");
			sntrackInsertParam[8] = supRel.getString("lotnumber");
			sntrackInsertParam[9] = 1;
			sntrackInsertParam[10] = "im_inv_realbalance";
			sntrackInsertParam[11] = invaccid;
			sntrackInsertParam[12] = new Date();
			DB.execute(DBRoute.basedata, sntrackInsertSql, sntrackInsertParam);
			return snmoveTrackId;
		}
		return snmoveTrack.getLong("trackid");
	}

	private static DataSet getSuppleSNDataSet(Long invaccid, Long materialmasterid, Set<String> snUnqctrl) {
		// Only entries not yet flagged handled are read.
		DataSet snSuppleDataSet = QueryServiceHelper.queryDataSet(SerialNumberSupOperator.class.getName(), "sbs_snsupplement", SUPPLEMENT_SELECTS,
				new QFilter("invaccid", "=", invaccid).and("entryentity.ishandle", "=", Boolean.FALSE).toArray(), "");
		// 判读序列号个数
		int counts = snSuppleDataSet.copy().count("entryid", false);
		if (counts == 0) {
			snSuppleDataSet.close();
			// Having nothing to process stops the operation with an exception instead of an error
			// list.
			throw new KDBizException(String.format(ResManager.loadKDString("没有需要处理的数据。", "SerialNumberSupOperator_13", "scmc-sbs-form", new Object[0]), SNSET_LIMIT));
		}
		if (counts > SNSET_LIMIT_CHECK) {
			snSuppleDataSet.close();
			throw new KDBizException(String.format(ResManager.loadKDString("序列号单次处理的数量不能超过%d,请分批处理。", "SerialNumberSupOperator_14", "scmc-sbs-form", new Object[0]), SNSET_LIMIT_CHECK));
		}
		// The entry numbers restrict the master-file query to those numbers through an IN clause.
		Set<String> snumbers = new HashSet<>(SNSET_LIMIT_CHECK);
		try (DataSet copyDataSet = snSuppleDataSet.copy().select("sn");) {
			copyDataSet.forEach(row -> snumbers.add(row.getString("sn")));
		}
		SqlBuilder snmainFileSqlBuilder = new SqlBuilder();
		snmainFileSqlBuilder.append("select ts.fid as mainfileid,ts.fnumber as mfsnnumber, ts.fmaterialid as mfmaterialid,ts.finvorgid as mfinvorg,ts.flotnumber as mflotnumber"
				, new Object[0])
				.append(",ts.ffinalaudittrailid as finalaudittrailid,ts.foccupybillid as occupybillid,ts.fsnstatus as snstatus"
						, new Object[0])
				.append(",tsm_f.fkeeporgid as cur_orgid,tsm_f.fwarehouseid as cur_warehouseid,tsm_f.flocationid as cur_locationid"
						, new Object[0])
				.append(" from t_bd_snmainfile ts", new Object[0]).append(" left join t_bd_snmovetrack_rel tsr", new Object[0])
				.append(" on ts.ffinalaudittrailid = tsr.fid", new Object[0]).append(" left join t_bd_snmovetrack tsm_f", new Object[0])
				.append(" on tsr.ftrackid = tsm_f.fid", new Object[0]).append(" where ", new Object[0]).appendIn("ts.fnumber",
						snumbers.toArray())
				.append(" and fmasterfiletypeid = ?", new Object[] { 1401417099242528768L });
		// 是否控制物料
		if (snUnqctrl.contains("2")) {
			// The material filter is pushed into SQL only when material is a uniqueness control.
			snmainFileSqlBuilder.append(" and ts.fmaterialid = ?", new Object[] { materialmasterid });
		}
		// sqlbuild 待查询序列号主档
		DataSet snMainFileDataSet = DB.queryDataSet(SerialNumberSupOperator.class.getName(), DBRoute.of("sys"),
				snmainFileSqlBuilder);

		// 得到待处理序列号
		JoinDataSet tempDataSet = snSuppleDataSet.leftJoin(snMainFileDataSet).on("sn", "mfsnnumber");
		// 唯一性控制的组合条件
		for (String unqctrl : snUnqctrl) {
			if (unqctrl.equals("2")) {
				tempDataSet = tempDataSet.on("material", "mfmaterialid");
			}
			if (unqctrl.equals("1")) {
				tempDataSet = tempDataSet.on("createorg", "mfinvorg");
			}
			if (unqctrl.equals("3")) {
				tempDataSet = tempDataSet.on("lotnumber", "mflotnumber");
			}
		}
		// Keeps the fields of both sides and drops rows whose entry number is null.
		snSuppleDataSet = tempDataSet.select(snSuppleDataSet.getRowMeta().getFieldNames(
				), snMainFileDataSet.getRowMeta().getFieldNames()).finish().filter("sn is not null");
		return snSuppleDataSet;
	}

	private static String buildSnunqstr(Set<String> unqctrl, String snnumber, Long materialmasterid, Long invorgid,
			String lotnum) {
		// Parts are appended in the fixed order material, org, lot whatever the set's order; for
		// example, controls {"3","2"}, sn A1, material 5, lot L1 give "A1.5.L1".
		StringBuilder unqstrbuilder = new StringBuilder(snnumber);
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

	private static void executeBatchSql(List<Object[]> params, String sql) {
		DB.executeBatch(DBRoute.basedata, sql, params);
	}

	/**
	 * Mirrors the id checks elsewhere: 0 counts as unset.
	 */
	private static boolean isEmpty(Long id) {
		return id == null || id.equals(0L);
	}

	/**
	 * Reverses one supplemented serial number, given its master file id, the link id created for
	 * it and the account id; returns messages instead of deleting when checks fail.
	 */
	public static List<String> handleSuppleDelete(Long snMainId, Long relId, Long invaccId) {
		if (invaccId == null || invaccId.equals(0L) || snMainId == null || snMainId.equals(0L) || relId == null || relId.equals(0L)) {
			throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberSupOperator_8", "scmc-sbs-form", new Object[0]));
		}
		List<String> errors = new ArrayList<>(20);
		//查询sn信息的sql
		StringBuilder sql =new StringBuilder();
		//获取变量
		Long billid = 0L;
		String sourcebilltype ="";
		String snNumber = "";
		Object invorg = null;
		
		// The inner joins only return a row when the master file's final trail is a link row that
		// points to an existing track.
		sql.append("select t.ffinalaudittrailid as finalaudittrailid,t.fbillid as billid,t.foccupybillid as occupybillid,")
			.append("t.fsourcebilltype as sourcebilltype,t.fnumber as number,t.finvorgid as invorg,")
			.append(" t.fsnstatus as snstatus,trk.fbillid as trkbllid,trk.fbllentityid as trkbllentityid")
			.append(" from t_bd_snmovetrack trk join t_bd_snmovetrack_rel r")
			.append(" on trk.fid = r.ftrackid")
			.append(" join t_bd_snmainfile t on r.fsnmainfileid = t.fid and r.fid = t.ffinalaudittrailid")
			.append(" where t.fid = ?");
		
		DataSet isDleteRelDataSet = DB.queryDataSet(SerialNumberSupOperator.class.getName(), DBRoute.of("sys"), sql.toString(), new Object[] {snMainId});
		//判断是否移除关系
		// No row means relId is no longer the mainfile's final trail (or the mainfile is gone).
		if (!isDleteRelDataSet.hasNext()) {
			errors.add(
					ResManager.loadKDString("补录序列号轨迹已发生变化，不允许删除。", "SerialNumberSupOperator_0", "scmc-sbs-form", new Object[0])
					);
		}
		// Fields used after the loop (bill id, source type, number, org) keep the values of the
		// last row read.
		while (isDleteRelDataSet.hasNext()) {
			Row row = isDleteRelDataSet.next();
			Long finalaudittrailid = row.getLong("finalaudittrailid");
			Long occupybillid = row.getLong("occupybillid");
			Object snstatus = row.get("snstatus");
			billid = row.getLong("billid");
			sourcebilltype = row.getString("sourcebilltype");
			Long trkbillid = row.getLong("trkbllid");
			Object trkbillentityid = row.get("trkbllentityid");
			snNumber = row.getString("number");
			invorg = row.get("invorg");
			
			if (!trkbillid.equals(invaccId) && !"sbs_snsupplement".equals(trkbillentityid)) {
				errors.add(
						ResManager.loadKDString("不是补录新增轨迹，不允许删除。", "SerialNumberSupOperator_15", "scmc-sbs-form", new Object[0])
						);
			}
			if (!finalaudittrailid.equals(relId)) {
				errors.add(
						ResManager.loadKDString("补录序列号轨迹已发生变化，不允许删除。", "SerialNumberSupOperator_0", "scmc-sbs-form", new Object[0])
						);
			}
			// A master file that is occupied by a bill or not in status B cannot be reverted.
			if (occupybillid.longValue() != 0 || !"B".equals(snstatus)) {
				errors.add(
						ResManager.loadKDString("补录序列号已被占用，不允许删除。", "SerialNumberSupOperator_1", "scmc-sbs-form", new Object[0])
						);
			}
		}
		isDleteRelDataSet.close();
		//判断有无报错误信息
		if (errors.isEmpty()) {
			//删除t_bd_snmovetrack_rel表记录
			String deleteSnRelSql = "delete from t_bd_snmovetrack_rel where fid = ?";
			// The link row is deleted before the count below, so that count only sees the other
			// links of the master file.
			DB.execute(DBRoute.of("sys"), deleteSnRelSql, new Object[] {relId});
			
			//判断t_bd_snmovetrack_rel表是否有子单据，如果没有删除主档
			StringBuilder isDleteSnMainSql = new StringBuilder();
			// Counts the links left for this master file that still reach an existing track.
			isDleteSnMainSql.append("select count(1) as all_count from t_bd_snmainfile tbs ")
				.append(" join t_bd_snmovetrack_rel tbsr on tbs.fid = tbsr.fsnmainfileid ")
				.append(" join t_bd_snmovetrack tbm on tbsr.ftrackid = tbm.fid ")
				.append(" where tbs.fid = ")
				.append(snMainId);
			DataSet isDleteSnMainDataSet = DB.queryDataSet(SerialNumberSupOperator.class.getName(), DBRoute.of("sys"), isDleteSnMainSql.toString());
			
			Long all_count = 0L;
			while (isDleteSnMainDataSet.hasNext()) {
				Row row = isDleteSnMainDataSet.next();
				all_count = row.getLong("all_count");
			}
			isDleteSnMainDataSet.close();
			//没有残留引用，并且主档刚好对应基础平台补录的数据，则删除主档
			if (all_count == 0L && billid.equals(invaccId) && "sbs_snsupplement".equals(sourcebilltype)) {
				//删除t_bd_snmainfile表记录
				String deleteSnMainSql = "delete from t_bd_snmainfile where fid = ?";
				DB.execute(DBRoute.of("sys"), deleteSnMainSql, new Object[] { snMainId });
			}else {
				// 更新主档信息
				List<Object[]> snmainfUpdateParams = new ArrayList<Object[]>(SNSET_LIMIT);
				snmainfUpdateParams.add(new Object[] { 0, snMainId });
				String upDateSnSql = "update t_bd_snmainfile set ffinalaudittrailid = ? where fid = ?";
				executeBatchSql(snmainfUpdateParams, upDateSnSql);
			}
			//获取列表行id
			DynamicObject snsupplement = BusinessDataServiceHelper.loadSingle("sbs_snsupplement", "id", new QFilter[] {new QFilter("invaccid", "=", invaccId)});
			long snSupplementId = snsupplement.getLong("id");
            //删除补录中对应行
			StringBuilder snSuppDeleSql = new StringBuilder();
			// The entry is found by header id, serial number and creating org, where the org is
			// the master file's inventory org read above.
			snSuppDeleSql.append("delete from t_sbs_snsupplement_e where fid = ?").append(" and fsn = ?").append(" and fcreateorg = ?");
			
			DB.execute(DBRoute.of("scm"), snSuppDeleSql.toString(), new Object[] { snSupplementId, snNumber, invorg });
		}

		return errors;
	}

}
