/*
 * Builds comma-joined select lists and query filters, and adds filters to F7 list pickers before
 * they open.
 */
package kd.scmc.sbs.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 查询字段、F7过滤等工具
 */
public class F7Utils {

    /**
     * 拼接查询字段，以逗号分隔
     */
    public static String getSelectCols(String... cols) {
        // Both overloads join the same way: ("id", "name") gives "id,name", and no columns give an
        // empty string.
        return getSelectCols(Arrays.asList(cols));
    }

    public static String getSelectCols(List<String> cols) {
        return String.join(",", cols);
    }

    /**
     * F7列表追加过滤条件
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter fs) {
        // The cast assumes the F7 opens a list form; another show parameter type would throw
        // ClassCastException.
        ListFilterParameter listFilter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
        QFilter old = listFilter.getFilter();
        // The new filter is ANDed onto any filter already set, so restrictions added earlier in
        // the same event are kept.
        listFilter.setFilter(old == null ? fs : old.and(fs));
    }

    /**
     * 实体元数据（bos_entityobject）按模型类型过滤，如 BillFormModel、BaseFormModel
     */
    public static QFilter getMetaTypeFs(String... modelTypes) {
        return new QFilter("modeltype", "in", Arrays.asList(modelTypes));
    }
}
