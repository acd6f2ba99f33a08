/*
 * Checks preconditions before three application-level parameters may be turned on, choosing the
 * rule by each entity's bill number. The lot master file parameter needs a lot uniqueness range
 * configured. Kit sales needs the new write-off platform on and, while the stored flag is "0", no
 * sales order at all. The period-balance negative stock check needs the period balance table to
 * use one of two accepted update policies. Each rule adds at most one error per entity, and
 * unknown numbers pass.
 */
package kd.scmc.sbs.validator.scmcparam;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：用于校验应用级参数的有效性。
 *
 */
public class ScmcAppLevelParamEnableValidator extends AbstractValidator {

    private static final String LOTMAINFILE_PARAM = "INV0003";
    private static final String KITSALE = "KIT0001";
    private static final String IM_INV_PERIODBALANCE = "im_inv_periodbalance";
    private static final String INV_PER_BAL_NEGATIVE_CHECK = "INV0010";

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            String paramNum = entity.getBillNo();
            switch (paramNum) {
                case LOTMAINFILE_PARAM:
                    // The null filter takes any one configuration row; a missing row and a range
                    // of 0 both count as not configured.
                    DynamicObject obj = QueryServiceHelper.queryOne("msmod_lotmfunirangeconf", "uniquerange", null);
                    if (obj == null || obj.getInt("uniquerange") == 0) {
                        addErrorMessage(entity, ResManager.loadKDString("启用批号主档启用失败，请先配置批号唯一值范围。", "ScmcAppLevelParamEnableValidator_0", "scmc-sbs-form", new Object[0]));
                    }
                    break;
                case KITSALE:
                    //启用套件销售管理的条件：
                    //1.需要先启用新核销平台参数；
                    //2.销售订单中不存在数据。
                    //判断新核销平台是否已启用
                    boolean writeOffPlan = isWriteOffPlan();
                    if (!writeOffPlan) {
                        addErrorMessage(entity, ResManager.loadKDString("启用套件管理必须先启用新核销平台。", "ScmcAppLevelParamEnableValidator_1", "scmc-sbs-form", new Object[0]));
                        // Leaves the switch, so the sales order check is skipped and only this
                        // error is raised.
                        break;
                    }
                    QFilter filter = new QFilter("number","=", KITSALE);
                    try (DataSet enableDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "sbs_scmcapplevelparam", "enable", filter.toArray(), null)) {
                        if (enableDataset.hasNext()) {
                            Row next = enableDataset.next();
                            String enable = next.getString("enable");
                            // Only while the stored flag is still "0" is the sales order table
                            // probed; an already-enabled parameter or a missing row skips the
                            // probe.
                            if ("0".equalsIgnoreCase(enable)) {
                                // Fetches at most one id, so isEmpty tells whether any sales order
                                // exists.
                                DataSet salOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sm_salorder", "id", null, null, 1);
                                if (!salOrder.isEmpty()) {
                                    addErrorMessage(entity, ResManager.loadKDString("已存在销售订单数据，不允许启用套件销售管理。", "ScmcAppLevelParamEnableValidator_2", "scmc-sbs-form", new Object[0]));
                                }
                                salOrder.close();
                            }
                        }
                    }
                break;
                case INV_PER_BAL_NEGATIVE_CHECK:
                    // 库存期间余额表为部分异步更新或者同步时才可以开启“期间过账负库存校验”
                    // 查询bal_balanceinfo表中“库存期间余额表”的更新方式
                    QFilter balQf = new QFilter("number", "=", IM_INV_PERIODBALANCE);
                    DynamicObject balTb = QueryServiceHelper.queryOne("bal_balanceinfo", "updatepolicy", balQf.toArray());
                    String updatepolicy = balTb == null ? null : balTb.getString("updatepolicy");
                    // A missing balance record fails the same way as any policy code other than
                    // "A" or "B".
                    if (balTb == null || !("A".equals(updatepolicy) || "B".equals(updatepolicy))) {
                        addErrorMessage(entity, ResManager.loadKDString("启用失败，请到开发平台将“库存期间余额表”的“更新方式”设置为“部分异步”或者“同步”。", "BAL-E-513615", "scmc-sbs-form", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 新核销平台是否启用
     * true 启用
     * false 未启用
     */
    public boolean isWriteOffPlan() {
        QFilter filter = new QFilter("key", "=", "iswriteoffplan").and("value", "=", "1");
        DynamicObject writeOffPlan = QueryServiceHelper.queryOne("im_invdbparam", "org,value", filter.toArray());
        return writeOffPlan != null;
    }
}
