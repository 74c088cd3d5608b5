/*
 * Copies each operator's localized name and number onto the group's entry rows when the sync
 * operation ends, saves the groups and then evicts the touched entry rows from the entity cache.
 * onPreparePropertys loads the entry fields written here, and endOperationTransaction does the
 * work for the "sync" key only.
 */
package kd.bd.sbd.opplugin;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维护业务员同步联系人
 */
public class OperatorGroupSyncOperatorOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operatorname");
        e.getFieldKeys().add("operatornumber");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Other operation keys pass through without changes.
        if ("sync".equals(e.getOperationKey())) {
            Optional.ofNullable(e.getDataEntities()).ifPresent(selectRows -> {
                // 定一个联系人实体类型
                DynamicObjectType type = null;
                // 记录变更的联系人数据
                Set<Object> operatorSet = new HashSet<>();
                for (DynamicObject selectRow : selectRows) {
                    DynamicObjectCollection entryEntity = (DynamicObjectCollection) selectRow.get("entryentity");
                    // Rows with no operator keep their previous name and number and are not added
                    // to the eviction set.
                    entryEntity.forEach(operator -> {
                        Optional.ofNullable(operator.getDynamicObject("operator")).ifPresent(user -> {
                            // 根据业务员带入多语言姓名和编码
                            ILocaleString operName = user.getLocaleString("name");
                            String operNumber = user.getString("number");
                            operator.set("operatorname", operName);
                            operator.set("operatornumber", operNumber);
                            // The entry primary key is recorded so its cached copy can be removed
                            // after the save.
                            operatorSet.add(operator.getPkValue());
                        });
                    });
                    // The entry type is read from the first group row and then used for every
                    // recorded key.
                    if (type == null) {
                        type = entryEntity.getDynamicObjectType();
                    }
                }
                // Whole groups are saved, so entries without an operator are written back
                // unchanged along with the updated ones.
                SaveServiceHelper.update(selectRows);
                // With no selected rows the type stays null and no cache is touched; removal runs
                // after the save so that later reads reload the new names.
                Optional.ofNullable(type).ifPresent(entryType -> {
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(entryType);
                    cacheManager.removeByPrimaryKey(operatorSet.toArray());
                });
            });
        }
    }
}
