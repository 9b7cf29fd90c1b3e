// Stand-in for the host platform (kd.bos): a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    Object getValue(DynamicObject dataEntity);

    IDataEntityType getParent();
}
