/*
 * Save-operation plugin for serial number master records. It loads the status and inventory
 * fluctuation fields and registers SnMainFileSaveValidator. At transaction start it derives the
 * fluctuation direction and counter of each new record from its status and marks the record as
 * imported. Records read from the database are left as they are.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.SnMainFileSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 序列号主档的保存操作
 */
public class SnMainFileSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Logs how many records each save carries.
     */
    private static final Log log = LogFactory.getLog(SnMainFileSaveOp.class);
    /**
     * @param e 事件参数，包含参与操作的数据实体属性信息
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("snstatus");
        e.getFieldKeys().add("sbillinvfluctuation");

    }

    /**
     * 添加保存校验器
     *
     * @param e 参数中获取校验器集合，在该集合中添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        SnMainFileSaveValidator validator = new SnMainFileSaveValidator();
        e.addValidator(validator);
    }

    // 根据序列号状态设置库存异动
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Prints "null" instead of a count when the event has no entity array.
        log.info("SnMainFileSaveOp.beginOperationTransaction, record num:"
            + (e.getDataEntities() == null ? "null" : e.getDataEntities().length));
        // try-with-resources closes the trace span even if setting a field throws.
        try (TraceSpan ignored = Tracer.create("MaterialInvInfoSaveOp", "beginOperationTransaction")) {
            for (final DynamicObject obj : e.getDataEntities()) {
                // getFromDatabase is false for records built in memory, that is, ones being saved
                // for the first time.
                final boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
                // 仅处理新增的数据
                if (!fromDatabase) {
                    // 获取序列号状态
                    String snstatus = (String) obj.get("snstatus");
                    // 同时修改“入库计数器”/“出库计数器”的值
                    switch (snstatus) {
                        case "A":
                            obj.set("sbillinvfluctuation", "1");
                            break;
                        case "C":
                            obj.set("sbillinvfluctuation", "2");
                            break;
                        case "B":
                            obj.set("sbillinvfluctuation", "1");
                            obj.set("increaseinvcounter", "1");
                            break;
                        case "D":
                            obj.set("sbillinvfluctuation", "2");
                            obj.set("substractinvcounter", "1");
                            break;
                        default:
                            break;
                    }
                    // Every new record is flagged as imported, whatever its status.
                    obj.set("isimport", Boolean.TRUE);
                }
            }
        }
    }
}
