// Stand-in for the host platform: emptiness of collections and maps, the same as kd.bos.orm.util.CollectionUtils.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
