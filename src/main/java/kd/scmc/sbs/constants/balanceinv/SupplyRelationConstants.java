/*
 * Holds the string keys of the supply relation bill: its demand and supply organization fields,
 * the supplier entry with its order fields, and the resource project name.
 */
package kd.scmc.sbs.constants.balanceinv;

/**
 * @Description 供货关系常量
 */
public class SupplyRelationConstants {
	/**
	 * 供货关系单据常量
	 */

	public final static String SUPPLY_ORG_UNIT = "supplyorgunit"; // 供给组织

	public final static String SUPPLY_ORDER = "supplyorder"; // 供货顺序

	public final static String ENTRY_ENTITY = "entryentity"; // 供方组织明细

	public final static String SEQ = "seq"; // 供货顺序

	public final static String DEMAND_ORG_UNIT = "demandorgunit"; // 需求组织

	public final static String ID = "id"; // 主键-变量

	/**
	 * Same string that EntityFieldTypeEnum and ColsTreeSelect pass as the resource project when
	 * loading localized texts.
	 */
	public final static String SCMC_SBS_FORM = "scmc-sbs-form";

	public final static String IS_SAFE_INV_PROVIDE = "issafeinvprovide";

}
