/*
 * Refuses to change the usage of the purchase and sales price-taking parameters while audited,
 * enabled price strategies of the conflicting mode still exist. validate first scans all entities
 * for the two parameter numbers. It then runs the strategy check once for each one found, with
 * usage "pur" for purchase and "sal" for sales.
 */
package kd.scmc.sbs.validator.scmcparam;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：用于校验价格参数启用的有效性。
 *
 */
public class ScmcPriceParamEnableValidator extends AbstractValidator {
    //销售取价参数
    private static final String PMS001 = "PMS001";
    //采购取价参数
    private static final String PMP001 = "PMP001";

    @Override
    public void validate() {
        ExtendedDataEntity pmpParam = null;
        ExtendedDataEntity pmsParam = null;
        // If one number appears on several entities, the last one wins and only it is checked and
        // can receive the error.
        for (ExtendedDataEntity entity : this.dataEntities) {
            String paramNum = entity.getBillNo();
            switch (paramNum) {
                case PMP001:
                    pmpParam = entity;
                    break;
                case PMS001:
                    pmsParam = entity;
                    break;
                default:
                    break;
            }
        }
        if (null != pmpParam) {
            checkPriceParam(pmpParam, "pur");
        }
        if (null != pmsParam) {
            checkPriceParam(pmsParam, "sal");
        }
    }

    //按取价用途校验是否允许修改参数
    private void checkPriceParam(ExtendedDataEntity entity,String use){
        //使用状态修改的前提是不存在已审核且可用的取价策略数据。
        QFilter qsfilter = new QFilter("enable", "=", "1");
        qsfilter.and(new QFilter("status", "=", "C"));
        // The operation key picks which mode counts as conflicting; for any key other than disable
        // or enable no mode filter is added, so every audited enabled strategy counts.
        if ("disable".equals(getOperateKey())) {
            //禁用的时候判断新方案，禁用时只能用旧，所以查新方案数据
            qsfilter.and(new QFilter("isnewmode", "=", "1"));
        }else if ("enable".equals(getOperateKey())) {
            //启用的时候判断旧方案，启用 只能用新，所以查旧方案数据
            qsfilter.and(new QFilter("isnewmode", "=", "0"));
        }
        QFilter qfnewmode = new QFilter("entryentity.quotescheme.use", "=", use);
        boolean isexistnewmode = QueryServiceHelper.exists("plat_quotestrategy", new QFilter[]{qsfilter, qfnewmode});
        if (isexistnewmode) {
            addErrorMessage(entity, ResManager.loadKDString("取价策略不存在已审核且可用的数据，才允许修改使用状态。",
                    "ScmcPriceParamEnableValidator_0", "scmc-sbs-form", new Object[0]));
        } else {
            // Checked only when no scheme-entry match was found, so an entity gets at most one
            // error.
            QFilter qfnewmodecalentry = new QFilter("calentry.calstrategy.use", "=", use);
            boolean isexistnewmodecalentry = QueryServiceHelper.exists("plat_quotestrategy", new QFilter[]{qsfilter, qfnewmodecalentry});
            if (isexistnewmodecalentry) {
                addErrorMessage(entity, ResManager.loadKDString("取价策略不存在已审核且可用的数据，才允许修改使用状态。",
                        "ScmcPriceParamEnableValidator_0", "scmc-sbs-form", new Object[0]));
            }
        }
    }
}
