/*
 * Creates a first BOM version, audited and enabled, for a material under an organization when none
 * exists yet. The id overload loads the organization, material and rule, then delegates. The
 * object overload checks for an existing version, builds the number from the rule and saves one
 * record.
 */
package kd.bd.sbd.utils;

import java.util.Date;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>BOM版本自动生成</p>
 * 物料在组织下还没有BOM版本时，按BOM版本规则（前缀 + 长度位的首个流水号，如 V001）生成一个已审核的版本。
 *
 * @category 同步创建BOM版本
 */
public class BOMVersionUtil {

    private static final String BOMVERSION = "bd_bomversion";

    private static final String BOMVERSIONRULE = "bd_bomversionrule";

    private BOMVersionUtil() {
    }

    /**
     * 按id加载组织、物料、BOM版本规则后生成BOM版本
     */
    public static void autoCreateBOMVersion(Long orgId, Long materialId, Long ruleId) {
        // Both dates are passed as null, so the valid date becomes the start of today and no
        // invalid date is set.
        autoCreateBOMVersion(load(orgId, "bos_org", "id"), load(materialId, "bd_material", "id"),
                load(ruleId, BOMVERSIONRULE, "id,prefix,length"), null, null);
    }

    /**
     * 生成BOM版本，已存在或缺少组织、物料、规则时不生成
     *
     * @param org 创建组织
     * @param material 物料
     * @param rule BOM版本规则
     * @param validDate 生效日期，为空取当天
     * @param invalidDate 失效日期，可为空
     */
    public static void autoCreateBOMVersion(DynamicObject org, DynamicObject material, DynamicObject rule,
            Date validDate, Date invalidDate) {
        // Any missing input, including an id that loaded nothing, ends the call quietly without
        // saving.
        if (org == null || material == null || rule == null) {
            return;
        }
        QFilter filter = new QFilter("material", "=", material.getPkValue())
                .and(new QFilter("createorg", "=", org.getPkValue()));
        // Any existing version for this material and organization stops creation, whatever its
        // number or status.
        if (QueryServiceHelper.exists(BOMVERSION, new QFilter[] {filter})) {
            return;
        }
        String number = getNumber(rule);
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(BOMVERSION);
        version.set("number", number);
        version.set("name", number);
        version.set("material", material);
        version.set("createorg", org);
        version.set("bomversionrule", rule);
        // Truncated to midnight, so the version is valid from the start of the current day.
        version.set("validdate", validDate == null ? DateUtils.getStartOfDay(TimeServiceHelper.now()) : validDate);
        version.set("invaliddate", invalidDate);
        version.set("status", StatusEnum.AUDIT.getValue());
        version.set("enable", EnableStatusEnum.ENABLE.getValue());
        SaveServiceHelper.save(new DynamicObject[] {version});
    }

    /**
     * 版本号：规则前缀 + 补零到规则长度的首个流水号1
     */
    private static String getNumber(DynamicObject rule) {
        String prefix = rule.getString("prefix");
        StringBuilder number = new StringBuilder(prefix == null ? "" : prefix.trim());
        // Adds length minus one zeros, so the serial has length digits in all: prefix "V" with
        // length 3 gives "V001". A length of 0 or 1 gives just the prefix plus "1".
        for (int i = 1; i < rule.getInt("length"); i++) {
            number.append('0');
        }
        return number.append('1').toString();
    }

    private static DynamicObject load(Long id, String entity, String fields) {
        // A null or 0 id skips the query and counts as missing.
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, fields, new QFilter[] {new QFilter("id", "=", id)});
        return objs.length == 0 ? null : objs[0];
    }
}
