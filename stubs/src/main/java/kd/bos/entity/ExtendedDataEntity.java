// Stand-in of the platform's ExtendedDataEntity: a record handed to a validator, with its bill number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final String billNoKey;

    public ExtendedDataEntity(DynamicObject dataEntity, String billNoKey) {
        this.dataEntity = dataEntity;
        this.billNoKey = billNoKey;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return billNoKey == null ? null : dataEntity.getString(billNoKey);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
