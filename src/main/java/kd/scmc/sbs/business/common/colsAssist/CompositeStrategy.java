/*
 * Combines several field-tree selection strategies into one. A field, or an entry with no fields
 * left, is kept only when every inner strategy keeps it. The properties listed under a base-data
 * field come from the set function when there is one, and otherwise from the union of what each
 * inner strategy asks for.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 组合选择策略：字段须为每个策略都接受；基础资料字段下的属性由设置的函数给出，未设置时取各策略要求的属性
 */
public class CompositeStrategy implements IColsSelectStrategy {

    private final List<IColsSelectStrategy> strategies;
    private BiFunction<String, BasedataProp, Set<String>> needColsFunction;

    public CompositeStrategy(List<IColsSelectStrategy> strategies) {
        this.strategies = strategies;
    }

    public void setNeedColsFunction(BiFunction<String, BasedataProp, Set<String>> needColsFunction) {
        this.needColsFunction = needColsFunction;
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        // With an empty strategy list allMatch returns true, so every field is kept.
        return strategies.stream().allMatch(s -> s.filterPro(pro));
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        if (needColsFunction != null) {
            // The function replaces the union entirely, and its result is returned as is, null
            // included.
            return needColsFunction.apply(baseDataNo, basedataProp);
        }
        Set<String> cols = new HashSet<>();
        for (IColsSelectStrategy s : strategies) {
            Set<String> more = s.getNeedColsOfBaseData(baseDataNo, basedataProp);
            // Inner strategies that return null add nothing and are skipped instead of failing
            // addAll.
            if (more != null) {
                cols.addAll(more);
            }
        }
        return cols;
    }

    @Override
    public boolean keepEmptyEntry(EntryProp entry) {
        return strategies.stream().allMatch(s -> s.keepEmptyEntry(entry));
    }
}
