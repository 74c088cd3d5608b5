/*
 * Copies group and operator data onto each entry row of a saved operator group inside the save
 * transaction. The rows then store the group's number, name and type and the operator's name and
 * number. onPreparePropertys asks for those fields to be loaded, and onAddValidators adds
 * OperatorGrpSaveValidator to the operation.
 */
package kd.bd.sbd.opplugin;

import java.util.List;

import kd.bd.sbd.validator.OperatorGrpSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 操作员组保存操作插件，负责赋值
 */
public class OperatorGroupSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        // 在修改和创建操作前
        if ("save".equals(key)) {
            DynamicObject[] entities = e.getDataEntities();
            for (DynamicObject grp : entities) {
                // 账号组维护，超文本参数
                String number = grp.getString("number");
                String grpType = grp.getString("operatorgrouptype");
                ILocaleString name = grp.getLocaleString("name");
                DynamicObjectCollection operCol = grp.getDynamicObjectCollection("entryentity");
                // Every row gets the group's number, name and type, even a row without an
                // operator. The name is copied as an ILocaleString, not as a single string.
                for (DynamicObject oper : operCol) {
                    oper.set("opergrpnumber", number);
                    oper.set("opergrpname", name);
                    oper.set("opergrptype", grpType);
                    DynamicObject user = oper.getDynamicObject("operator");
                    // A row with no operator keeps whatever operator name and number it already
                    // had.
                    if (user != null) {
                        // 超文本域添加
                        ILocaleString operName = user.getLocaleString("name");
                        oper.set("operatorname", operName);
                        String operNumber = user.getString("number");
                        oper.set("operatornumber", operNumber);
                    }
                }
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Asks for these fields to be loaded so that beginOperationTransaction can read the group
        // values and the operator on each row.
        List<String> keys = e.getFieldKeys();
        keys.add("operator");
        keys.add("createorglongid");
        keys.add("opergrpnumber");
        keys.add("opergrpname");
        keys.add("opergrptype");
        keys.add("createorg");
        keys.add("number");
        keys.add("operatorgrouptype");
        keys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OperatorGrpSaveValidator());
    }

}
