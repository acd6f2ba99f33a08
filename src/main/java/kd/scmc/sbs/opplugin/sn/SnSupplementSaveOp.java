/*
 * After the save transaction, passes each saved supplement's balance id (invaccid) to
 * SerialNumberSupOperator and gathers the error texts it returns.
 */
package kd.scmc.sbs.opplugin.sn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.sbs.business.sn.biz.SerialNumberSupOperator;

/**
 * 序列号补录保存：保存后将补录的序列号生成在库的序列号主档并关联库存余额的追踪，有错误时提示全部错误
 */
public class SnSupplementSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            errors.addAll(SerialNumberSupOperator.handleSupple(bill.getLong("invaccid")));
        }
        // Every bill is processed before anything is thrown, so one exception lists the errors of
        // all bills, one per line.
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
