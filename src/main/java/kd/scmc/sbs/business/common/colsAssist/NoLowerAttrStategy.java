package kd.scmc.sbs.business.common.colsAssist;

/**
 * 不列出下级属性的选择策略：所有字段，基础资料字段下不再列出其属性（即简单选择策略）
 */
public class NoLowerAttrStategy extends SimpleStrategy {
}
