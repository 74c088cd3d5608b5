/*
 * Blocks unaudit of auxiliary property records that other data still references. validate opens a
 * trace span and hands the batch to checkReferences. checkReferences collects the primary keys and
 * asks BaseDataRefrenceHelper, in a single call, which of them are referenced. For each referenced
 * record it resolves the display name of the referencing entity and of the field that holds the
 * reference, then attaches a message to that record. The entity number comes from the first
 * record, so the whole batch is looked up under that one entity type.
 */
package kd.bd.sbd.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * AuxProp反审核服务校验
 */
public class AuxPropUnAuditValidator extends AbstractValidator {
    /**
     * Instance logger used for two info lines: the key set, and the per-record reference outcome.
     */
    private Log log = LogFactory.getLog(AuxPropUnAuditValidator.class);

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("AuxPropUnAuditValidator", "checkReferences")) {
            checkReferences(this.dataEntities);
        }
    }

    private void checkReferences(ExtendedDataEntity[] dataEntities) {
        // The set drops duplicate keys, so each record is sent only once in the batch reference
        // call.
        Set<Object> auxPropIdSet = new HashSet<>(dataEntities.length);

        String entityNumber = "";
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Only the first non-blank entity name is kept; later records are not compared against
            // it.
            if (StringUtils.isBlank(entityNumber)) {
                entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
            }
            Object auxPropId = dataEntity.getDataEntity().getPkValue();
            // Records without a key are left out of the lookup, so they can never receive a
            // reference message.
            if (!StringUtils.isBlank(auxPropId)) {
                auxPropIdSet.add(auxPropId);
            }
        }
        log.info("[AuxPropUnAuditValidator.checkReferences]:entityNumber=" + entityNumber + ",auxPropIdSet=" + auxPropIdSet);
        // With no keys there is nothing to check, so the reference service is not called at all.
        if (auxPropIdSet.isEmpty()) {
            return;
        }
        Map<Object, BaseDataCheckRefrenceResult> checkReferenceResult =
                BaseDataRefrenceHelper.checkRefrenced(entityNumber, auxPropIdSet.toArray(new Object[0]), null, null, null);

        StringBuilder logBuilder = new StringBuilder("[AuxPropUnAuditValidator.checkReferences]:checkReferenceResult=");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object auxPropId = dataEntity.getDataEntity().getPkValue();
            // A null result means the service returned no entry for this key; it is logged as
            // "null" and no message is added.
            BaseDataCheckRefrenceResult referenceResult = checkReferenceResult.get(auxPropId);
            logBuilder.append(" {auxPropId=").append(auxPropId).append(",isRefence=")
                    .append(referenceResult == null ? "null" : referenceResult.isRefence()).append('}');
            if (referenceResult != null && referenceResult.isRefence()) {
                MainEntityType refMainType = EntityMetadataCache.getDataEntityType(referenceResult.getRefenceKey().getRefEntityKey());
                String billName = refMainType.getDisplayName().toString();
                String fieldName = "";
                String refCol = referenceResult.getRefenceKey().getRefCol();
                // A plain field matches when its alias equals refCol. A multi-select base data
                // field matches when refCol is fbasedataid and its alias equals the referenced
                // table. If no field matches, fieldName stays empty and the message is still
                // added.
                for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                    if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refCol)) {
                        fieldName = ((IFieldHandle) property).getDisplayName().toString();
                        break;
                    } else if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refCol, "fbasedataid") &&
                            StringUtils.equalsIgnoreCase(referenceResult.getRefenceKey().getRefTable(), ((MulBasedataProp) property).getAlias())) {
                        fieldName = ((MulBasedataProp) property).getDisplayName().toString();
                        break;
                    }
                }
                // The message puts the referencing form name in the first slot and the field name
                // in the second.
                String errMsg = String.format(ResManager.loadKDString("[%1$s]的字段[%2$s]引用了此资料数据，不能反审核", "AuxPropUnAuditValidator_1",
                        "bd-sbd-opplugin", new Object[0]), billName, fieldName);
                addMessage(dataEntity, errMsg);
            }
        }
        // The combined per-record log is written once, after every record has been checked.
        log.info(logBuilder.toString());
    }
}
