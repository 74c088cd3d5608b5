/*
 * Checks that, when the payment basis is the rate option, the rate percentages of the entry rows
 * add up to exactly 100.
 */
package kd.bd.sbd.validator;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 确保收付款比例之和为 100%
 */
public class BaseConditionRateValidator extends AbstractValidator {

    /**
     * Value of the basis field that selects rate-based terms; any other basis value skips the
     * check.
     */
    private static final String PAYBASIS_RATE = "A";

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject entity = data.getDataEntity();
            String basis = (String) entity.get("basis");
            if (PAYBASIS_RATE.equals(basis)) {
                DynamicObjectCollection entry = entity.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entry.iterator();
                BigDecimal sum = BigDecimal.ZERO;
                while (iterator.hasNext()) {
                    DynamicObject dd = iterator.next();
                    BigDecimal rate = dd.getBigDecimal("rate");
                    // Rows with an empty rate count as zero.
                    if (rate != null) {
                        sum = sum.add(rate);
                    }
                }
                // compareTo ignores scale. For example, rates 30 and 70.00 sum to 100.00 and pass.
                // Rates 30 and 60 sum to 90 and add a message, and so does an entry with no rows,
                // whose sum is 0.
                if (BigDecimal.valueOf(100).compareTo(sum) != 0) {
                    addMessage(data, ResManager.loadKDString("收付款比例(%)之和必须等于100%,请修改。", "BaseConditionRateValidator_0",
                            "bd-sbd-opplugin", new Object[0]));
                }
            }
        }
    }
}
