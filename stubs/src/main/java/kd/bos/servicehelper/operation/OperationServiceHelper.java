// Stand-in for the host platform's operation service: runs an operation with the plug-ins bound to it in the metadata:
// prepare, validators (and the reference check of a delete), before, the transaction with the operation's own effect, after.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.OperationResult.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = Meta.type(entityNumber);
        OperateOption opOption = option == null ? OperateOption.create() : option;
        Map.Entry<String, List<String>> bound = type.getOperations().get(operationKey);
        String opType = bound != null ? bound.getKey() : "donothing";
        OperationResult result = new OperationResult();
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String className : bound == null ? Collections.<String>emptyList() : bound.getValue()) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initialize(type, opOption);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(validators));

            List<ExtendedDataEntity> rows = new ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                rows.add(new ExtendedDataEntity(dataEntities[i], i));
            }
            Set<Integer> refused = new HashSet<>();
            if ("delete".equals(opType)) {
                checkReferences(type, rows, opOption, result);
            }
            for (AbstractValidator validator : validators.getValidators()) {
                List<ExtendedDataEntity> left = new ArrayList<>(rows);
                result.getAllErrorInfo().forEach(m -> refused.add(m.getRowIndex()));
                left.removeIf(r -> refused.contains(r.getDataEntityIndex()));
                validator.initialize(left.toArray(new ExtendedDataEntity[0]), operationKey, opOption);
                validator.validate();
                result.getAllErrorInfo().addAll(validator.getMessages());
            }
            result.getAllErrorInfo().forEach(m -> refused.add(m.getRowIndex()));
            List<DynamicObject> passed = new ArrayList<>();
            rows.stream().filter(r -> !refused.contains(r.getDataEntityIndex())).forEach(r -> passed.add(r.getDataEntity()));
            if (passed.isEmpty()) {
                return result;
            }
            DynamicObject[] objects = passed.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objects);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            Store.begin();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objects);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                apply(type, opType, objects);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objects);
                plugins.forEach(p -> p.endOperationTransaction(end));
                Store.commit();
            } catch (RuntimeException e) {
                Store.rollback();
                throw e;
            }
            Arrays.stream(objects).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
            result.setSuccess(refused.isEmpty());
            AfterOperationArgs after = new AfterOperationArgs(operationKey, objects);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogFactory.getLog(OperationServiceHelper.class).error(operationKey + " " + entityNumber + " failed", e);
            result.setSuccess(false);
            result.getAllErrorInfo().add(new OperateErrorInfo(-1, null, String.valueOf(e.getMessage()), ErrorLevel.FatalError));
        }
        return result;
    }

    /** The operation's own effect: save writes; submit, audit, unaudit set the status; enable, disable set enable; delete removes. */
    private static void apply(MainEntityType type, String opType, DynamicObject[] objects) {
        // Only status and enable change here. The platform's audit-type and enable-type operations
        // also fill related fields, such as the auditor and audit date, where the entity has them.
        String status = "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "unaudit".equals(opType) ? "A" : null;
        String enable = "enable".equals(opType) ? "1" : "disable".equals(opType) ? "0" : null;
        for (DynamicObject o : objects) {
            if (status != null && o.containsProperty("status")) {
                o.set("status", status);
            }
            if (enable != null && o.containsProperty("enable")) {
                o.set("enable", enable);
            }
        }
        if ("delete".equals(opType)) {
            List<Object> ids = new ArrayList<>();
            Arrays.stream(objects).forEach(o -> ids.add(o.getPkValue()));
            Store.delete(type, ids);
        } else if (!"donothing".equals(opType)) {
            Store.save(objects);
        }
    }

    /** Refuses the rows that another entity references, leaving out the entities named in ignorerefentityids. */
    private static void checkReferences(MainEntityType type, List<ExtendedDataEntity> rows, OperateOption option, OperationResult result) {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        String ignored = option.getVariableValue("ignorerefentityids", "");
        for (String entity : ignored.split(",")) {
            if (!entity.trim().isEmpty()) {
                checker.getIgnoreRefEntityIds().add(entity.trim());
            }
        }
        Object[] ids = rows.stream().map(r -> r.getDataEntity().getPkValue()).toArray();
        Map<Object, BaseDataCheckRefrenceResult> refs = checker.checkRef(type, ids);
        for (ExtendedDataEntity row : rows) {
            BaseDataCheckRefrenceResult ref = refs.get(row.getDataEntity().getPkValue());
            if (ref != null && ref.isRefence()) {
                String by = ref.getRefenceKey().getRefEntityKey();
                result.getAllErrorInfo().add(new OperateErrorInfo(row.getDataEntityIndex(), row.getBillPkId(),
                    "Referenced by " + Meta.type(by).getDisplayName() + " (" + by + "), cannot be deleted.", ErrorLevel.Error));
            }
        }
    }
}
