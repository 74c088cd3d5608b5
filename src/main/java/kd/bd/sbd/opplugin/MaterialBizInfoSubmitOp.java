/*
 * Registers MaterialBizInfoSubmitValidator for this operation inside a trace span.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.MaterialBizInfoSubmitValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <pre>
 * 物料业务信息提交插件
 * </pre>
 */
public class MaterialBizInfoSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The span closes when registration ends, even if adding the validator throws.
        try (TraceSpan traceSpan = Tracer.create("MaterialBizInfoSubmitOp", "onAddValidators")) {
            e.addValidator(new MaterialBizInfoSubmitValidator());
        }
    }

}
