/*
 * Turns a serial-number master file's uniqueness range setting into SQL grouping columns.
 * getSnUnqctrl splits the multi-select string into codes. takeUniqueRange maps codes 1, 2 and 3 to
 * the organization, material and lot-number columns of table alias t.
 */
package kd.bd.sbd.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;

/**
 * <p>序列号主档唯一性范围</p>
 * 范围编码：1 组织，2 物料，3 批号。
 */
public class SnMainfileNewHelp {

    private SnMainfileNewHelp() {
    }

    /**
     * 取多选范围值（如 ",1,2,"）中的编码
     */
    public static Set<String> getSnUnqctrl(String checkRange) {
        Set<String> codes = new HashSet<>(4);
        if (StringUtils.isBlank(checkRange)) {
            return codes;
        }
        // Splitting leaves empty parts at the ends, so ",1,3," gives "", "1" and "3"; blank parts
        // are dropped.
        for (String code : checkRange.split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(code.trim());
            }
        }
        return codes;
    }

    /**
     * 按维度项新的唯一性范围取主档表 t 的分组字段，以逗号开头，总含主档类型（保存校验总按类型区分）
     */
    public static String takeUniqueRange(ExtendedDataEntity dataEntity) {
        Set<String> codes = getSnUnqctrl(dataEntity.getDataEntity().getString("sncheckrange"));
        // The result starts with a comma so it can be appended after other columns; for ",2," it
        // returns ", t.fmasterfiletypeid, t.fmaterialid".
        StringBuilder columns = new StringBuilder(", t.fmasterfiletypeid");
        if (codes.contains("1")) {
            columns.append(", t.finvorgid");
        }
        if (codes.contains("2")) {
            columns.append(", t.fmaterialid");
        }
        if (codes.contains("3")) {
            columns.append(", t.flotnumber");
        }
        return columns.toString();
    }
}
