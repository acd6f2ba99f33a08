// Stand-in of the other app's (mpscmm/msbd) FilterParser: evaluates a stored filter condition on a bill in memory.
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class FilterParser {
    /** Whether the bill meets the condition (FilterCondition JSON); a blank condition is met by every bill. */
    public static boolean execExcelFormula(String formula, DynamicObject bill) {
        if (formula == null || formula.trim().isEmpty()) {
            return true;
        }
        FilterBuilder builder = new FilterBuilder((MainEntityType) bill.getDynamicObjectType(),
                SerializationUtils.fromJsonString(formula, FilterCondition.class));
        builder.buildFilter();
        QFilter filter = builder.getQFilter();
        return filter == null || Query.matches(bill, filter);
    }
}
