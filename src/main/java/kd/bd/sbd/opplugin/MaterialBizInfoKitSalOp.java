/*
 * Registers MaterialBizInfoKitValidator and loads the pricing mode and three kit fields, running
 * each step inside its own trace span.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.MaterialBizInfoKitValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <pre>
 * 销售组织的套件设置插件
 * </pre>
 */
public class MaterialBizInfoKitSalOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try(TraceSpan traceSpan = Tracer.create("MaterialBizInfoKitSalOp", "onAddValidators")) {
            e.addValidator(new MaterialBizInfoKitValidator());
        }
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
       try(TraceSpan traceSpan = Tracer.create("MaterialBizInfoKitSalOp", "onPreparePropertys")) {
           // The extra keys make pricemodel, kittransfermodel, kitreturnmodel and kitstructctl
           // available on the records. Each span closes when its method ends, even on an
           // exception.
           super.onPreparePropertys(e);
           e.getFieldKeys().add("pricemodel");// 计价模式
           e.getFieldKeys().add("kittransfermodel");// 成套件转换方式字段
           e.getFieldKeys().add("kitreturnmodel");// 成套件退回方式字段
           e.getFieldKeys().add("kitstructctl");// 允许修改套件结构
       }

    }

}
