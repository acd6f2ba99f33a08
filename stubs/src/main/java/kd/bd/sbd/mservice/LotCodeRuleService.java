// Stand-in of the bd/sbd app's LotCodeRuleService: serial numbers (and their example) built from a lot/serial
// code rule's segments: constant text (attrtype 1), today's date in a format (2), a running number of a
// length from a start value (3). The last running number of each rule and prefix is kept in
// bd_lotcoderulemaxserial, so later calls go on from it.
package kd.bd.sbd.mservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotCodeRuleService {
    private static final String MAXSERIAL = "bd_lotcoderulemaxserial";

    /** An example code of the rule's segments: the running number at its start value. */
    public String buildExampleData(DynamicObjectCollection entries) {
        StringBuilder code = new StringBuilder();
        for (DynamicObject seg : entries) {
            code.append("3".equals(seg.getString("attrtype")) ? running(seg, start(seg)) : fixed(seg));
        }
        return code.toString();
    }

    /** "size" new serial numbers of the rule "snrule" (the bill is not read by these segments). */
    public List<String> getSnCodeNum(DynamicObject bill, Map<String, Object> param) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(((DynamicObject) param.get("snrule")).getPkValue(), "bd_lotcoderule");
        int size = ((Number) param.get("size")).intValue();
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        StringBuilder prefix = new StringBuilder();
        DynamicObject runningSeg = null;
        for (DynamicObject seg : entries) {
            if ("3".equals(seg.getString("attrtype"))) {
                runningSeg = seg;
            } else {
                prefix.append(fixed(seg));
            }
        }
        DynamicObject max = BusinessDataServiceHelper.loadSingle(MAXSERIAL, "id,rule,prefix,maxserial",
            new QFilter("rule", "=", rule.getPkValue()).and("prefix", "=", prefix.toString()).toArray());
        if (max == null) {
            max = BusinessDataServiceHelper.newDynamicObject(MAXSERIAL);
            max.set("rule", rule.getPkValue());
            max.set("prefix", prefix.toString());
            max.set("maxserial", runningSeg == null ? 0L : start(runningSeg) - 1);
        }
        long next = max.getLong("maxserial");
        List<String> codes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            StringBuilder code = new StringBuilder();
            next++;
            for (DynamicObject seg : entries) {
                code.append("3".equals(seg.getString("attrtype")) ? running(seg, next) : fixed(seg));
            }
            codes.add(code.toString());
        }
        max.set("maxserial", next);
        SaveServiceHelper.save(new DynamicObject[] {max});
        return codes;
    }

    private static String fixed(DynamicObject seg) {
        String content = seg.getString("content");
        return "2".equals(seg.getString("attrtype")) ? new SimpleDateFormat(content).format(new Date()) : content;
    }

    private static long start(DynamicObject seg) {
        return Math.max(1L, seg.getLong("initvalue"));
    }

    private static String running(DynamicObject seg, long value) {
        String text = String.valueOf(value);
        int length = seg.getInt("length");
        StringBuilder code = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            code.append('0');
        }
        return code.append(text).toString();
    }
}
