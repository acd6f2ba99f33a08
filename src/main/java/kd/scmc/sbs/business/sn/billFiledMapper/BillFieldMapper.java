/*
 * Holds four field keys that serial-number code needs for a bill, unchanged after construction:
 * the main entry, its link sub-entry, the source entry id field on that sub-entry, and the
 * material field. BillFieldMapperFactory builds it from bill metadata.
 */
package kd.scmc.sbs.business.sn.billFiledMapper;

/**
 * 单据的序列号相关字段：主分录、分录的关联（BOTP）子分录、关联行上的来源分录id字段、物料字段
 */
public class BillFieldMapper {
    private final String billEntryKey;
    private final String billEntryLkKey;
    private final String billEntryLkSourceIDKey;
    private final String materialKey;

    public BillFieldMapper(String billEntryKey, String billEntryLkKey, String billEntryLkSourceIDKey, String materialKey) {
        this.billEntryKey = billEntryKey;
        this.billEntryLkKey = billEntryLkKey;
        this.billEntryLkSourceIDKey = billEntryLkSourceIDKey;
        this.materialKey = materialKey;
    }

    public String getBillEntryKey() {
        return billEntryKey;
    }

    /** 分录关联子分录标识，单据没有上游关联时为null */
    public String getBillEntryLkKey() {
        return billEntryLkKey;
    }

    public String getBillEntryLkSourceIDKey() {
        return billEntryLkSourceIDKey;
    }

    public String getMaterialKey() {
        return materialKey;
    }
}
