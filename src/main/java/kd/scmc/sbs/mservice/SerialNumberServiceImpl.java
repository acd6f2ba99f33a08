/*
 * Runs serial number handling for bill operations in two passes. First, each config with services
 * for the operation validates all bills, sharing one logger and one map of validated bills. Only
 * when nothing is logged does each config process the bills and update relation status, sharing a
 * map of handled bills. A second entry point loads pushed bills and carries serial numbers over
 * from upstream.
 */
package kd.scmc.sbs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sbs.business.sn.SNCarryingConfigHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;
import kd.scmc.sbs.business.sn.biz.SerialNumberOperator;
import kd.scmc.sbs.business.sn.biz.SerialNumberValidator;

/**
 * 序列号服务（scmc/sbs SerialNumberService）：按单据操作处理单据的序列号，下推后携带上游序列号
 */
public class SerialNumberServiceImpl {

    /**
     * 对单据类型中配置了该操作的每个启用序列号配置，先校验全部单据（有校验信息时拒绝），再执行序列号处理并更新关系处理状态
     */
    public void handleSNByBillOperate(String billtype, String operate, List<Long> billIds) {
        List<DynamicObject> cfgs = new ArrayList<>();
        for (DynamicObject cfg : SNBillConfigHelper.getSNBillConfig(billtype)) {
            // Configs whose operation lists no snservices are skipped. The value must be a List,
            // or the cast fails.
            if (!((List<?>)SNBillConfigHelper.getCfgOpeAttrMap(cfg, operate).get("snservices")).isEmpty()) {
                cfgs.add(cfg);
            }
        }
        ValidateInfoLogger logger = new ValidateInfoLogger();
        Map<String, Set<Long>> validatedBillMap = new HashMap<>();
        for (DynamicObject cfg : cfgs) {
            SerialNumberValidator.build(cfg, billIds, operate, validatedBillMap, logger).validateExec();
        }
        Map<Long, List<String>> validateInfo = logger.getValidateInfo();
        if (!validateInfo.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            // Messages follow the order of billIds, one line each, and trim drops the last
            // newline. Lines logged for bills outside billIds are not shown.
            for (Long billId : billIds) {
                for (String line : validateInfo.getOrDefault(billId, new ArrayList<>())) {
                    msg.append(line).append('\n');
                }
            }
            throw new KDBizException(msg.toString().trim());
        }
        Map<String, Set<Long>> handledBillMap = new HashMap<>();
        for (DynamicObject cfg : cfgs) {
            // Each operator processes its config and updates relation status before the next
            // config starts.
            SerialNumberOperator operator = SerialNumberOperator.build(cfg, billIds, operate, handledBillMap);
            operator.operateExec();
            operator.updateBillSnRelStatus();
        }
    }

    /**
     * 下推生成单据后，按序列号携带配置将上游单据分录的序列号携带到下游单据
     */
    public void generateSNByBotpPush(String billtype, List<Long> billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(billtype));
        // Carrying is skipped when no bill is loaded.
        if (bills.length > 0) {
            SNCarryingConfigHelper.generateSNByBotpPush(bills);
        }
    }
}
