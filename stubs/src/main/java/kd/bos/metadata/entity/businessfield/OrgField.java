// Stand-in of the platform's OrgField: an org field of designer metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.OrgProp;
import kd.bos.metadata.entity.EntityItem;

public class OrgField extends EntityItem<OrgProp> {
}
