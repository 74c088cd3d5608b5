// Stand-in for the host platform's API: a validator run on an operation's rows; rows given an error drop out.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperateOption option;
    private final List<OperationResult.OperateErrorInfo> messages = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The key is not kept: the stand-in runs every validator on the rows of the operation's entity. */
    public void setEntityKey(String entityKey) {
    }

    public OperateOption getOption() {
        return option;
    }

    public List<OperationResult.OperateErrorInfo> getMessages() {
        return messages;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperationResult.OperateErrorInfo(dataEntity.getDataEntityIndex(), dataEntity.getBillPkId(), message, level));
    }
}
