// Stand-in for the host platform's API: a field shown on a form, with a display name.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {

    LocaleString getDisplayName();
}
