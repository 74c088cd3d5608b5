/*
 * Audit operation plugin for material production info. It adds the fields the audit needs,
 * including audit and disable stamps, BOM version rule and two nested paths, and registers the
 * production-info validator that checks each record before the audit proceeds.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.MaterialMftValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 物料生产信息的审核服务插件，继承AbstractOperationServicePlugIn
 */
public class MaterialMftInfoAuditOp extends AbstractOperationServicePlugIn {

    public static final String PROP_CREATEORG = "createorg";

    public static final String PROP_MASTERID = "masterid";

    public static final String PROP_BOMVERSIONRULE = "bomversionrule";

    /**
     * 准备服务字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Dotted keys load a field from the mftcontrolentry entry rows and the enableproduct flag
        // from the referenced master material.
        super.onPreparePropertys(e);
        e.getFieldKeys().add(PROP_CREATEORG);
        e.getFieldKeys().add(PROP_MASTERID);
        e.getFieldKeys().add(PROP_BOMVERSIONRULE);
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("disabler");
        e.getFieldKeys().add("disabledate");
        e.getFieldKeys().add("mftcontrolentry.bizgroup");
        e.getFieldKeys().add("masterid.enableproduct");
    }

    /**
     * 添加校验服务
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only one validator is registered; any rejection it reports is what can stop the audit.
        e.addValidator(new MaterialMftValidator());
    }

}
