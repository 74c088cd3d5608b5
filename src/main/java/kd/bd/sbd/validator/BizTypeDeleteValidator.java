/*
 * Guards deletion of business types. Preset records are refused, and any record found among the
 * bill type parameters is refused as well. Both checks run for every record, so a preset record
 * that is also referenced gets two errors.
 */
package kd.bd.sbd.validator;

import java.util.Set;

import kd.bd.sbd.business.helper.BizTypeHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 检查所削除的业务类型是否符合业务规则
 */
public class BizTypeDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            boolean isPreset = entity.getDataEntity().getBoolean("ispreset");
            if (isPreset) {
                addErrorMessage(entity,
                        ResManager.loadKDString("系统预设数据，不允许删除。", "BizTypeDeleteValidator_0", "bd-sbd-opplugin", new Object[0]));
            }
        }
        billTypeRefChecking();
    }

    private void billTypeRefChecking() {
        // The parameter data set is queried once and closed by try-with-resources. Each per-record
        // lookup gets ds.copy() rather than the shared set.
        try (DataSet ds = BizTypeHelper.queryAllBillTypeParameter()) {
            for (ExtendedDataEntity entity : dataEntities) {
                // The id of the business type being deleted is the key searched for in the bill
                // type parameters.
                Long currentBizTypeId = entity.getDataEntity().getLong("id");// 当前被删除业务类型id
                Set<Long> billTypeIdSet = BizTypeHelper.findBillTypeIdByBizTypeId(currentBizTypeId, ds.copy());
                if (!billTypeIdSet.isEmpty()) {
                    addErrorMessage(entity,
                            ResManager.loadKDString("存在引用不能被删除，单据类型引用了此基础资料。", "BizTypeDeleteValidator_1",
                                    "bd-sbd-opplugin", new Object[0]));
                }
            }
        }
    }


}
