// Stand-in for the host platform: the integration platform's resource import; stores each resource as a row.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IscResourceService {
	public Object importResourceWithPattern(String content, boolean pattern) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("isc_resource_import");
		row.set("content", content);
		return EntityStore.save(row);
	}
}
