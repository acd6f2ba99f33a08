// Stand-in of the mpscmm/mscommon app's LotMainFileService (called by name): keeps the lot main files
// (bd_lot) of bills. Audit makes one for each lot number + material of the bills' rows that has none yet;
// unaudit deletes those the bills made.
package kd.mpscmm.mscommon.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class LotMainFileService {
    public void handleLotByOperate(String billtype, String op, List<Long> ids) {
        MainEntityType lotType = Store.get().requireEntity("bd_lot");
        if ("unaudit".equals(op)) {
            DeleteServiceHelper.delete("bd_lot", new QFilter[] {new QFilter("srcbilltype", "=", billtype),
                new QFilter("srcbillid", "in", ids)});
            return;
        }
        if (!"audit".equals(op)) {
            return;
        }
        MainEntityType type = Store.get().requireEntity(billtype);
        for (DynamicObject bill : Store.get().load(type, ids)) {
            for (EntityType entry : type.getAllEntities().values()) {
                if (entry == type || entry.getProperty("material") == null || entry.getProperty("lotnumber") == null) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                    DynamicObject material = row.getDynamicObject("material");
                    String lotnumber = row.getString("lotnumber");
                    if (material == null || lotnumber == null || lotnumber.isEmpty()) {
                        continue;
                    }
                    Object masterId = material.getDynamicObjectType().getProperty("masterid") != null
                        ? material.get("masterid_id") : material.getPkValue();
                    if (!Query.load("bd_lot", new QFilter[] {new QFilter("number", "=", lotnumber),
                        new QFilter("material", "=", masterId)}).isEmpty()) {
                        continue;
                    }
                    DynamicObject lot = new DynamicObject(lotType);
                    lot.set("number", lotnumber);
                    lot.set("material", masterId);
                    lot.set("srcbilltype", billtype);
                    lot.set("srcbillid", bill.getPkValue());
                    Store.get().save(lot);
                }
            }
        }
    }
}
