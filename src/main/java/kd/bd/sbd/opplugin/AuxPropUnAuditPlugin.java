/*
 * Registers AuxPropUnAuditValidator on the operation and wraps the registration in a trace span.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.AuxPropUnAuditValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * <p>
 * 辅助属性反审核校验
 * </p>
 * 
 * @category 辅助属性反审核校验
 */

public class AuxPropUnAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        TraceSpan span = Tracer.create("AuxPropUnAuditPlugin", "onAddValidators");
        try  {
            e.addValidator(new AuxPropUnAuditValidator());
        } 
        finally {
            // Closing the span in finally ends it even if adding the validator throws, and the
            // null check covers the case where Tracer.create gives no span.
            if (span != null)
                span.close();
        }
    }
}
