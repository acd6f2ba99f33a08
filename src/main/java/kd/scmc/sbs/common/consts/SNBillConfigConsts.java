package kd.scmc.sbs.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 序列号单据配置的常量：序列号主档、序列号追踪、单据序列号关系中由序列号操作自行填写的固定字段，
 * 不能再配置映射
 */
public class SNBillConfigConsts {

    /** 序列号主档的固定字段 */
    public static final List<String> SNMAINFILE_FIXCOLS = Collections.unmodifiableList(Arrays.asList("number",
        "material", "invorg", "lotnumber", "snstatus", "isimport", "sbillinvfluctuation", "billid",
        "sourcebillentryid", "sourcebilltype", "sourcebillentrytype", "occupybillid", "occupybillentryid",
        "occupybilltype", "occupybillentrytype", "enable", "status", "masterfiletype", "masterid",
        "increaseinvcounter", "substractinvcounter", "traincreaseinvcounter", "trasubstractinvcounter",
        "finalaudittrailid"));

    /** 序列号追踪的固定字段 */
    public static final List<String> SNMOVETRACK_FIXCOLS = Collections.unmodifiableList(Arrays.asList("snmainfile",
        "billstatus", "billid", "billentryid", "billentity", "billentrytype", "increaseinvcounter",
        "substractinvcounter", "traincreaseinvcounter", "trasubstractinvcounter", "auditdate"));

    /** 单据序列号关系的固定字段 */
    public static final List<String> BILLRELATION_FIXCOLS = Collections.unmodifiableList(Arrays.asList("billtype",
        "billid", "entrykey", "entryid", "srcbilltype", "srcbillid", "srcentrykey", "srcentryid", "srcisreq",
        "snnumber", "snrelentryid", "handlestatus"));
}
