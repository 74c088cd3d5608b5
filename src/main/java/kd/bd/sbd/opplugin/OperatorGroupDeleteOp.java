/*
 * Deleting operator groups also disables matching mal_bizperson records. The reference check is
 * told to ignore the pur_bizperson and mal_bizperson entities. After the transaction, each deleted
 * group's operators are looked up and their enabled records are switched off.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorGroupDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry and its operator are loaded so that afterExecuteOperationTransaction can read
        // each row's operator id.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.operator");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 忽略采购/商品业务员对操作员组的引用校验
        getOption().setVariableValue("ignorerefentityids", "pur_bizperson,mal_bizperson");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Each deleted group issues its own query and save.
        for (DynamicObject dynamicObject : dataEntities) {
            ArrayList<Long> operatorPkIds = new ArrayList<>();
            for (DynamicObject entryentity : dynamicObject.getDynamicObjectCollection("entryentity")) {
                DynamicObject operator = entryentity.getDynamicObject("operator");
                operatorPkIds.add((Long)operator.getPkValue());
            }

            String selectProperties = "number,group,enable";
            // Only records still enabled ("1"), tied to one of this group's operators and filed
            // under this group's id are matched; each is set to "0" and saved.
            QFilter qFilter = new QFilter("user", "in", operatorPkIds)
                .and("group", "in", dynamicObject.getLong("id")).and("enable", "=", "1");
            // 将相关的商品业务员禁用
            DynamicObject[] mal_bizpeople =
                BusinessDataServiceHelper.load("mal_bizperson", selectProperties, new QFilter[] {qFilter});
            for (DynamicObject mal_bizperson : mal_bizpeople) {
                mal_bizperson.set("enable", "0");
            }
            SaveServiceHelper.save(mal_bizpeople);
        }
    }
}
