/*
 * Blocks turning off two application-level parameters while business data still depends on them.
 * Each entity's bill number selects the parameter. For either known number the stored enable flag
 * is read from the parameter table. Only when that flag is "1" does a one-row existence query look
 * for dependent documents, adding an error if one is found. Other numbers, or a number with no
 * stored row, pass unchecked.
 */
package kd.scmc.sbs.validator.scmcparam;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：用于校验应用级参数的有效性。
 *
 */
public class ScmcAppLevelParamDisableValidator extends AbstractValidator {

    private static final String KITSALE = "KIT0001";
    private static final String EXPENSE = "EXPENSE001";

    @Override
    public void validate() {

        for (ExtendedDataEntity entity : this.dataEntities) {
            // The bill number must be non-null, since a switch on a null String throws
            // NullPointerException.
            String paramNum = entity.getBillNo();
            switch (paramNum) {
                case KITSALE:
                    //套件销售参数只有在销售订单中不存在套件数据时才能置为停用
                    QFilter enableFilter = new QFilter("number","=", KITSALE);
                    try (DataSet enableDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "sbs_scmcapplevelparam", "enable", enableFilter.toArray(), null)) {
                        // Reads the persisted value, not the entity being saved, so the check
                        // applies only while the parameter is currently stored as enabled.
                        if (enableDataset.hasNext()) {
                            Row next = enableDataset.next();
                            String enable = next.getString("enable");
                            if ("1".equalsIgnoreCase(enable)) {
                                QFilter filter = new QFilter("billentry.producttype", "in", new String[]{"kitparent","kitchild"});
                                // A limit of 1 is enough, since all that matters is whether any
                                // kit parent or kit child line exists.
                                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sm_salorder",filter.toArray(),null,1);
                                if(!ids.isEmpty()){
                                    addErrorMessage(entity, ResManager.loadKDString("已存在套件销售订单数据，不允许禁用套件销售管理。", "ScmcAppLevelParamDisableValidator_0", "scmc-sbs-form", new Object[0]));
                                }
                            }
                        }

                    }
                    break;
                case EXPENSE:
                    //是否启用费用清单核销参数只有在费用清单中不存在数据时才能置为停用
                    QFilter qFilter=new QFilter("number","=",EXPENSE);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "sbs_scmcapplevelparam", "enable", qFilter.toArray(), null)) {
                        if (dataSet.hasNext()) {
                            Row next = dataSet.next();
                            String enable = next.getString("enable");
                            if ("1".equalsIgnoreCase(enable)) {
                                // With no filter, any expense bill at all blocks the disable.
                                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("msbd_expensebill",null,null,1);
                                if(!ids.isEmpty()){
                                    addErrorMessage(entity, ResManager.loadKDString("存在费用清单，不允许禁用。", "ScmcAppLevelParamDisableValidator_1", "scmc-sbs-form", new Object[0]));
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
