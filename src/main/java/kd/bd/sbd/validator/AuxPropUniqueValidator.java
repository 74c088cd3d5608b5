/*
 * Rejects an auxiliary property whose number or name is already used by another bd_auxproperty
 * record. Each record in the batch runs two existence queries that exclude its own id. A duplicate
 * number and a duplicate name each add their own message. Records in the same batch are compared
 * only with stored data, not with each other.
 */
package kd.bd.sbd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * AuxProp编码、名称唯一性校验
 */
public class AuxPropUniqueValidator extends AbstractValidator {
    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("AuxPropUnAuditValidator", "checkReferences")) {
            checkNumberAndNameUnique(this.dataEntities);
        }
    }

    private void checkNumberAndNameUnique(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject auxProp = dataEntity.getDataEntity();

            // The save plug-in trims number and name only after the validators, so they are compared trimmed.
            String number = auxProp.getString("number").trim();
            String name = auxProp.getString("name");
            // A null name is passed to the name filter unchanged.
            name = name == null ? null : name.trim();
            Object pkValue = auxProp.getPkValue();

            QFilter qNumber = new QFilter("number", "=", number);
            QFilter qName = new QFilter("name", "=", name);
            // Excluding the record's own id lets an edited record keep its current number and name
            // without matching itself.
            QFilter qPkValue = new QFilter("id", "!=", pkValue);
            boolean existsNumber = QueryServiceHelper.exists("bd_auxproperty", new QFilter[]{qNumber, qPkValue});
            boolean existsName = QueryServiceHelper.exists("bd_auxproperty", new QFilter[]{qName, qPkValue});
            // Both checks run independently, so one record can receive both messages.
            if (existsNumber) {
                String errMsg = ResManager.loadKDString("“编码”重复，请修改。", "AuxPropUniqueValidator_0",
                        "bd-sbd-opplugin", new Object[0]);
                addMessage(dataEntity, errMsg);
            }
            if (existsName) {
                String errMsg = ResManager.loadKDString("“名称”重复，请修改。", "AuxPropUniqueValidator_1",
                        "bd-sbd-opplugin", new Object[0]);
                addMessage(dataEntity, errMsg);
            }
        }
    }
}
