/*
 * Registers LineTypeSaveValidator for this operation, wrapping the registration in a trace span.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.LineTypeSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 生产线类型保存插件
 */
public class LineTypeSaveOp extends AbstractOperationServicePlugIn{
    /**
     * 添加保存校验器
     *
     * @param e 添加校验器事件参数
     */
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // try-with-resources closes the span when registration ends, even if it throws.
        try(TraceSpan span = Tracer.create("LineTypeSaveValidator", "validator: LineTypeSaveValidator")){
            e.addValidator(new LineTypeSaveValidator());
        }
    }

}
