/*
 * Holds the string keys that the balance replenishment scheme form, its demand and supply bills,
 * the condition setup form and the demand push-down settings use to name fields, entries and
 * forms. The class has only static string constants and no behaviour.
 */
package kd.scmc.sbs.constants.balanceinv;

/**
 * @Description 平衡补货规则方案和新增功能 常量类
 */
public class BalanceInvSchemeConstants {
	/**
	 * 平衡补货规则方案表单常量
	 */

	public final static String BALANCEINVORG = "balanceinvorg"; // 平衡补货组织

	public final static String INVLEVEL = "invlevel"; // 库存展开层级

	public final static String DEMANDORG = "demandorg"; // 需求组织

	public final static String SUPPLYRELATION = "supplyrelation"; // 供货关系

	/**
	 * Differs from DEMANDORG ("demandorg") even though both notes read demand organization, so
	 * each key addresses its own field.
	 */
	public final static String DEMANDORGUNIT = "demandorgunit"; // 需求组织

	public final static String INVSTRATEGY = "invstrategy"; // 默认库存策略

	public final static String DEMANDMODEL = "demandmodel"; // 需方模型

	public final static String SUPPLYMODEL = "supplymodel"; // 供方模型

	/**
	 * Per its note, the model type field holds 1 for supply and 2 for demand, the values given by
	 * TYPE_SUPPLY and TYPE_DEMAND below.
	 */
	public final static String TYPE = "modeltype"; // 模型类型，1-供方，2-需方

	public final static String TYPE_DEMAND = "2";

	public final static String TYPE_SUPPLY = "1";

	public final static String ENABLE = "enable"; // 有效标志

	public final static String DEMANDSRC = "demandsrc"; // 需方数据源

	public final static String SUPPLYSRC = "supplysrc"; // 供方数据源

	public final static String MAPPINGDIMEN = "mappingdimen"; // 按关联维度匹配

	public final static String DEMOUTPUTBOTP = "demoutputbotp"; // 需求输出BOTP

	public final static String AUTOAUDITTARGET = "autoaudittarget"; // 目标单自动审核

	public final static String AUTOPUT = "autoput"; // 需求自动下推

	public final static String TARGETPUTBILL = "targetputbill"; // 下推单据类型

	public final static String AUTOPUTBOTP = "autoputbotp";

	public final static String AUTOPUTPARAMENTRY = "autoputparamentry"; // 自动下推参数分录

	public final static String DEMANDSRCENTRY = "demandsrcentry"; // 需求源明细

	public final static String SUPPLYSRCENTRY = "supplysrcentry"; // 供方源明细

	public final static String DEMOUTPUTTYPE = "demoutputtype"; // 输出方式

	public final static String ENTRYDEMANDLOGO = "entrydemandlogo"; // 需方标识

	/**
	 * Primary key field name; SupplyRelationConstants.ID holds the same "id" string.
	 */
	public final static String ID = "id"; // 主键，变量

	public final static String DEMPRIORITYENTRY = "dempriorityentry"; // 需求优先级

	public final static String ENTRYDEMANDNAME = "entrydemandname"; // 名称

	public final static String DEMANDENTITY = "demandentity";

	public final static String FILTERCONDITION = "filtercondition";

	public final static String FILTERVALUE = "filtervalue";

	public final static String CONDITIONSETCALLBACK = "conditionsetcallback";

	public final static String ORGENTRYENTITY = "orgentryentity"; // 组织配置分录

	public final static String TARGETBILLOP = "targetbillop"; // 下推单据操作

	/**
	 * Holds the same value as FILTERVALUE, so both constants name the one filtervalue field.
	 */
	public final static String FFILTERVALUE = "filtervalue";

	/**
	 * 平衡补货单据常量
	 */

	public final static String IM_APP = "=9Q86DR2P+Q";

	public final static String BALANCEINV_DEMANDBILL = "balanceinv_demandbill"; // 平衡补货-需方单据标识

	public final static String BALANCEINV_SUPPLYBILL = "balanceinv_supplybill"; // 平衡补货-供方单据标识

	public final static String BALANCEINV_CONDITIONSETUP = "balanceinv_conditionsetup"; // 平衡补货-筛选条件设置

	public final static String NUMBER = "number"; // 编码

	public final static String FILTER = "filter"; // 过滤条件

	public final static String ROW = "row"; // 单据体

	public final static String BILL_HEAD = "billhead"; // 单据头

	/**
	 * 平衡补货需方操作下推常量
	 */

	public final static String SOURCEENTITY_NUMBER = "sourceentitynumber"; // 平衡补货需方结构

	public final static String TARGETENTITY_NUMBER = "targetentitynumber"; // 要下推的单据的结构

	public final static String ENABLED = "enabled"; // 启用 0：未启用1：启用

	/**
	 * Value of the ENABLED field that means enabled, matching the 0 for off and 1 for on in the
	 * note above.
	 */
	public final static String ENABLED_ON = "1";

	/**
	 * Distinct from ENABLE ("enable") and ENABLED ("enabled"); the three keys name different
	 * fields and cannot be swapped.
	 */
	public final static String ISENABLE = "isenable";

	/**
	 * The field keys pair up, DEMAND_FIELD with DEMAND_FIELD_KEY and SUPPLY_FIELD with
	 * SUPPLY_FIELD_KEY. Per their notes, each pair links a bill identifier field with the matching
	 * identifier field on the adjusted inventory table.
	 */
	public final static String DEMAND_FIELD = "demandfield"; // 要匹配的单据标识字段

	public final static String DEMAND_FIELD_KEY = "demandfieldkey"; // 需方-调整后库存表对应的标识字段

	public final static String SUPPLY_FIELD = "supplyfield"; // 供方单据标识字段

	public final static String SUPPLY_FIELD_KEY = "supplyfieldkey"; // 调整后库存表标识字段

	public final static String MATCH_ENTRY = "matchentry";// 取值列表-父字段
}
