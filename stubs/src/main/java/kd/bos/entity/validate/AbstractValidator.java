// Stand-in of the platform's AbstractValidator: checks the records of an operation and collects errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private final List<String[]> errors = new ArrayList<>();

    public abstract void validate();

    /** Hands the validator its records, as the operation does before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new String[]{String.valueOf(entity.getBillPkId()), message});
    }

    /** The errors added: record id and message. */
    public List<String[]> getErrors() {
        return errors;
    }
}
