// Stand-in for the host platform's API: a property of an entity type (name, column, display name).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The column (or, for an entry or a multi-select field, the table) that holds the property. */
    String getAlias();

    LocaleString getDisplayName();
}
