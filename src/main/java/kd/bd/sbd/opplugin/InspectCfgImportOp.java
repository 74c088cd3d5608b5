/*
 * Import plugin for quality-inspection base data that narrows the parent's override-field options
 * to the masterid and createorg entries, keeping their order. If neither entry is present, the
 * returned list is empty.
 */
package kd.bd.sbd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * <p>质检基础资料导入</p>
 * 
 * @category 质检基础资料维护
 */
public class InspectCfgImportOp extends BatchImportPlugin {

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {

    	List<ComboItem> list = super.getOverrideFieldsConfig();
    	ArrayList<ComboItem> newList = new ArrayList<>(list.size());
    	for (ComboItem c : list) {
			if ("masterid".equals(c.getValue()) || "createorg".equals(c.getValue())) {
				newList.add(c);
			}
		}
    	return newList;
    }

}
