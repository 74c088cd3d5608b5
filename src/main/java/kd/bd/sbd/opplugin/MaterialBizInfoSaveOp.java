/*
 * Registers MaterialBizInfoSaveValidator for this operation inside a trace span.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.MaterialBizInfoSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <pre>
 * 物料销售组织保存事件。
 * </pre>
 */
public class MaterialBizInfoSaveOp extends AbstractOperationServicePlugIn {
    /**
     *  添加操作校验器，在数据插入数据库之前操作
     * @param e
     */ 
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) { 
        // The span closes when registration ends, even if adding the validator throws.
        try(TraceSpan traceSpan = Tracer.create("MaterialInvInfoSaveOp", "onAddValidators")) {
            e.addValidator(new MaterialBizInfoSaveValidator());
        }
    }

}
