/*
 * Rejects records in which the same operator appears on more than one row of entryentity. The rows
 * are grouped by the operator's primary key into sets of row seq values. One error is added for
 * each operator found on two or more rows.
 */
package kd.bd.sbd.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.ErrorType;
import kd.bd.sbd.errorcode.SbdBaseErrorCode;
import kd.bd.sbd.errorcode.ScmErrorCode;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 作业组分录中操作员不允许重复校验器
 */
public class OperatorGrpSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			checkSameUser(entity);
		}
	}

	private void checkSameUser(ExtendedDataEntity entity) {

		DynamicObjectCollection operCol = entity.getDataEntity()
				.getDynamicObjectCollection("entryentity");
		// A missing or empty entry collection has nothing to compare, so the record passes.
		if (null == operCol || operCol.size() == 0) {
			return;
		}
		
		// 操作员 -> 所在行号集合
		Map<Object, Set<Integer>> map = new HashMap<>();
		operCol.forEach(p -> {

			DynamicObject operator = p.getDynamicObject("operator");
            if(operator != null) {
                // Rows without an operator are ignored. An operator's set grows as more rows match
                // the same primary key.
                Set<Integer> index = map.get(operator.getPkValue()) == null ? new HashSet<>() : map.get(operator.getPkValue());
                index.add(p.getInt("seq"));
                map.put(operator.getPkValue(), index);
            }
		});

        Collection<Set<Integer>> sameIndexs = map.values();
        ScmErrorCode err = null;
        for(Set<Integer> set : sameIndexs) {
            if(set.size() >= 2) {
                err = new SbdBaseErrorCode()
                        .getErrorInfo(ErrorType.MSG_Same_Operator);
                // The message template gets the set of seq values. For example, an operator on
                // rows 2 and 5 puts "[2, 5]" into the text.
                String msg = String.format(err.getErrorCode().getMessage(), set);
                addMessage(entity, msg, ErrorLevel.Error);
            }
        }
		

	}

}
