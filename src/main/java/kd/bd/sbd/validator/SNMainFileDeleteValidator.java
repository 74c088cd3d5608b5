/*
 * On the delete operation, blocks deleting serial number master records that are in use. It
 * collects the primary keys of all records and runs one query against t_bd_snmainfile on the sys
 * route. An error goes to the matching entity when its bill id, its occupying bill id or its
 * movement track count is non-zero. Other operation keys do nothing.
 */
package kd.bd.sbd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 序列号主档-删除校验器
 *
 */
public class SNMainFileDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        DynamicObject snMainFile = null;
        String operateKey = this.getOperateKey();
        Set<Object> billFid = new HashSet<>();
        SqlBuilder sql = new SqlBuilder();
        // Maps each primary key back to its entity, so each query row can be reported against the
        // right record.
        Map<Object, ExtendedDataEntity> map = new HashMap<>();
        if ("delete".equals(operateKey)) {




            for(ExtendedDataEntity entity : this.dataEntities) {
                snMainFile = entity.getDataEntity();
                Object pkValue = snMainFile.getPkValue();
                //获取所有单据的id
                billFid.add(pkValue);
                //将单据信息放入map集合中
                map.put(pkValue,entity);
            }
            sql.append("select tbs.fid as fid,tbs.fbillid as fbillid," +
                    "tbs.foccupybillid as foccupybillid,",new Object[0])
                    .append("(select count(1) from t_bd_snmovetrack_rel r where r.fsnmainfileid = tbs.fid) as counts",new Object[0])
                    .append(" from t_bd_snmainfile tbs where ",new Object[0]).appendIn("tbs.fid",billFid.toArray());
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql);
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Object fid = row.get("fid");
                Long fbillid = row.getLong("fbillid");
                Long foccupybillid = row.getLong("foccupybillid");
                Long counts = row.getLong("counts");

                // A record counts as unused only when all three values are zero. For example,
                // fbillid 0, foccupybillid 0 and counts 1 still fail.
                if(fbillid == 0 && foccupybillid == 0 && counts == 0) {
                    continue;
                }else {
                    addErrorMessage(map.get(fid), ResManager.loadKDString("删除失败，只能删除未被使用的序列号主档。","SNMainFileDeleteValidator_0","bd-sbd-opplugin"));
                }
            }
            dataSet.close();


        }

    }

}
