/*
 * Maps entity property classes to localized type labels, so a caller holding a property's class
 * can show a readable type name through getName. Each constant pairs a MultiLangEnumBridge label
 * in the scmc-sbs-form resource project with the exact property class it describes. getName scans
 * the constants in declaration order and stops at the first one whose class equals its argument.
 */
package kd.scmc.sbs.constants.balanceinv;

import java.math.BigDecimal;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

/**
 * @Description 实体属性字段
 */
public enum EntityFieldTypeEnum {
	//日期类型
	TIMEPROP(new MultiLangEnumBridge("日期类型", "EntityFieldTypeEnum_24", "scmc-sbs-form"), TimeProp.class, null),
	//文本类型
	TEXTPROP(new MultiLangEnumBridge("文本类型", "EntityFieldTypeEnum_25", "scmc-sbs-form"), TextProp.class, ""),
	//大文本类型
	LARGETEXTPROP(new MultiLangEnumBridge("大文本类型", "EntityFieldTypeEnum_26", "scmc-sbs-form"), LargeTextProp.class, null),
	//多语言文本类型
	MULILANGTEXTPROP(new MultiLangEnumBridge("多语言文本类型", "EntityFieldTypeEnum_27", "scmc-sbs-form"), MuliLangTextProp.class, ""),
	//多行文本类型
	TEXTAREAPROP(new MultiLangEnumBridge("多行文本类型", "EntityFieldTypeEnum_28", "scmc-sbs-form"), TextAreaProp.class, ""),
	//长整数
	BIGINTPROP(new MultiLangEnumBridge("长整数", "EntityFieldTypeEnum_5", "scmc-sbs-form"), BigIntProp.class, 0L),
	//整数
	INTEGERPROP(new MultiLangEnumBridge("整数", "EntityFieldTypeEnum_6", "scmc-sbs-form"), IntegerProp.class, 0),
	//金额类型,数值类型
	PRICEPROP(new MultiLangEnumBridge("金额类型", "EntityFieldTypeEnum_29", "scmc-sbs-form"), PriceProp.class, new BigDecimal("0")),
	/**
	 * Uses the same resource key EntityFieldTypeEnum_24 and text as TIMEPROP, so getName returns
	 * the same label for DateTimeProp and TimeProp.
	 */
	DATETIMEPROP(new MultiLangEnumBridge("日期类型", "EntityFieldTypeEnum_24", "scmc-sbs-form"), DateTimeProp.class, null),
	//计量单位	基础属性
	UNITPROP(new MultiLangEnumBridge("计量单位", "EntityFieldTypeEnum_8", "scmc-sbs-form"), UnitProp.class, 0L),
	//数量类型
	QTYPROP(new MultiLangEnumBridge("数量类型", "EntityFieldTypeEnum_30", "scmc-sbs-form"), QtyProp.class, new BigDecimal("0")),
	//布尔类型
	BOOLEANPROP(new MultiLangEnumBridge("布尔类型", "EntityFieldTypeEnum_31", "scmc-sbs-form"), BooleanProp.class, Boolean.FALSE),
	//创建人	基础属性
	CREATERPROP(new MultiLangEnumBridge("创建人", "EntityFieldTypeEnum_11", "scmc-sbs-form"), CreaterProp.class, 0L),
	//修改人	基础属性
	MODIFIERPROP(new MultiLangEnumBridge("修改人", "EntityFieldTypeEnum_12", "scmc-sbs-form"), ModifierProp.class, 0L),
	//组织	基础属性
	ORGPROP(new MultiLangEnumBridge("组织", "EntityFieldTypeEnum_13", "scmc-sbs-form"), OrgProp.class, 0L),
	//主业务组织	基础属性
	MAINORGPROP(new MultiLangEnumBridge("主业务组织", "EntityFieldTypeEnum_14", "scmc-sbs-form"), MainOrgProp.class, 0L),
	//物料	基础属性
	MATERIELPROP(new MultiLangEnumBridge("物料", "EntityFieldTypeEnum_15", "scmc-sbs-form"), MaterielProp.class, 0L),
	//分组	基础属性
	GROUPPROP(new MultiLangEnumBridge("分组", "EntityFieldTypeEnum_16", "scmc-sbs-form"), GroupProp.class, 0L),
	//基础资料	基础属性
	BASEDATAPROP(new MultiLangEnumBridge("基础资料", "EntityFieldTypeEnum_17", "scmc-sbs-form"), BasedataProp.class, 0L),
	//用户	基础属性
	USERPROP(new MultiLangEnumBridge("用户", "EntityFieldTypeEnum_18", "scmc-sbs-form"), UserProp.class, 0L),
	//弹性域	基础属性
	FLEXPROP(new MultiLangEnumBridge("弹性域", "EntityFieldTypeEnum_19", "scmc-sbs-form"), FlexProp.class, 0L),
	/**
	 * ItemClassTypeProp here and ItemClassProp on the next line are different classes, so each
	 * gets its own label in getName.
	 */
	MULBASEDATAPROP(new MultiLangEnumBridge("多类别基础资料类型", "EntityFieldTypeEnum_20", "scmc-sbs-form"), ItemClassTypeProp.class, ""),
	MULBASEDATA(new MultiLangEnumBridge("多类别基础资料", "EntityFieldTypeEnum_21", "scmc-sbs-form"), ItemClassProp.class, 0L),
	COMBOPROP(new MultiLangEnumBridge("下拉列表", "EntityFieldTypeEnum_22", "scmc-sbs-form"), ComboProp.class, ""),
	DECIMALPROP(new MultiLangEnumBridge("数值", "EntityFieldTypeEnum_23", "scmc-sbs-form"), DecimalProp.class, new BigDecimal("0"));
	/**
	 * The label is fetched through loadKDString each time getName matches this constant; it is not
	 * kept as a plain string.
	 */
	private MultiLangEnumBridge name;
	/**
	 * The property class that getName compares with equals, so the lookup matches only this exact
	 * class.
	 */
	private Class<?> value;

	private EntityFieldTypeEnum(MultiLangEnumBridge name, Class<?> value, Object defaultValue) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the label of the constant whose class equals value, or null when none does. Because
	 * Class.equals compares identity, a null argument or a subclass of a listed class also gets
	 * null. For example, getName(QtyProp.class) passes every earlier entry and returns QTYPROP's
	 * loaded text. All listed classes are distinct, so at most one constant can match.
	 */
	public static String getName(Class<?> value) {
		String name = null;

		for (EntityFieldTypeEnum type : values()) {
			if (!type.getValue().equals(value)) {
				continue;
			}
			// Loads the text only for the matching constant; the break then ends the scan.
			name = type.name.loadKDString();
			break;
		}

		return name;
	}

	/**
	 * getName calls equals on this result, so every constant must declare a non-null class, which
	 * all of them do.
	 */
	public Class<?> getValue() {
		return this.value;
	}

}
