/*
 * Save operation for auxiliary properties that registers AuxPropUniqueValidator. Before the save
 * transaction it trims leading and trailing spaces from each entity's number and from the default,
 * simplified Chinese, traditional Chinese and English values of its name.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.AuxPropUniqueValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * <p>
 * 辅助属性保存插件
 * </p>
 * 
 * @category 辅助属性
 */

public class AuxpropertySavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AuxPropUniqueValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Trimming runs before the transaction, after the validators, so the saved data is trimmed;
        // the uniqueness check trims the values it compares itself.
        final DynamicObject[] auxproperties = e.getDataEntities();
        // Each entity is changed in place and nothing is saved here; the save operation itself
        // writes the trimmed values.
        for (final DynamicObject auxproperty : auxproperties) {
            // 保留字符去除首尾空格
            auxproperty.set("number", auxproperty.getString("number").trim());
            // A locale value is trimmed only when it is non-null, since a locale may have no text.
            // The changed locale string is then set back on name.
            final ILocaleString localeString = auxproperty.getLocaleString("name");
            if (localeString.getLocaleValue() != null) {
                localeString.setLocaleValue(localeString.getLocaleValue().trim());
            }
            if (localeString.getLocaleValue_zh_CN() != null) {
                localeString.setLocaleValue_zh_CN(localeString.getLocaleValue_zh_CN().trim());
            }
            if (localeString.getLocaleValue_zh_TW() != null) {
                localeString.setLocaleValue_zh_TW(localeString.getLocaleValue_zh_TW().trim());
            }
            if (localeString.getLocaleValue_en() != null) {
                localeString.setLocaleValue_en(localeString.getLocaleValue_en().trim());
            }
            auxproperty.set("name", localeString);
        }
    }
}
