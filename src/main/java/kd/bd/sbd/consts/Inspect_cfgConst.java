/*
 * Maps inspection type ids to the name of each type's business flag field. The map is filled once
 * in a static block.
 */
package kd.bd.sbd.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>物料检验方案常量</p>
 */
public class Inspect_cfgConst {

    /**
     * 检验类型id -> 历史业务字段
     */
    public static final Map<Long, String> transMap = new HashMap<>(16);

    static {
        // 产成品完工检验
        transMap.put(960000000000000001L, "finishflg");
        // 质检操作（质量申请单）
        transMap.put(959929179238017024L, "qcpflg");
        // 委外加工完工检验
        transMap.put(960000000000000002L, "osqcpflg");
        // 执行自由工作流检验、自由检验单
        transMap.put(960041773667747840L, "procedureflg");
        // Two inspection type ids share "procedureflg", so a lookup from field name back to id is
        // not one-to-one.
        transMap.put(960042738642880512L, "procedureflg");
        // 委外送货检验
        transMap.put(960000000000000003L, "deliveryflg");
        // 委外退料检验
        transMap.put(960000000000000004L, "returnsflg");
        // 采购来料检验
        transMap.put(960000000000000005L, "stockflg");
        // 产品退货检验
        transMap.put(960000000000000006L, "productretflg");
        // 生产巡检
        transMap.put(960000000000000007L, "prodpatrolflag");
    }
}
