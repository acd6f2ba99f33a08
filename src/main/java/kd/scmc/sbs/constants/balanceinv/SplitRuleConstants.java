package kd.scmc.sbs.constants.balanceinv;

/**
 * @Description 拆单规则 常量类
 */
public class SplitRuleConstants {

	/**
	 * 拆单规则单据常量
	 */

	public final static String FIELD_NAME = "fieldname"; // 拆分字段名称

	/**
	 * The field's key. FIELD_NAME above holds its display name.
	 */
	public final static String FIELD_KEY = "fieldkey"; // 拆分字段Key

	public final static String SRC_ENTITY = "srcentity"; // 来源单据内容

	/**
	 * Same string as SupplyRelationConstants.ENTRY_ENTITY. The form in use decides which entry it
	 * means.
	 */
	public final static String ENTRY_ENTITY = "entryentity"; // 明细

	public final static String SYS_FIELD = "sysfield"; // 系统预置拆分字段

}
