// Stand-in for the host platform: runtime metadata by id; an entity's id is its number.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
	/**
	 * Gives the number itself; platform ids differ from numbers.
	 */
	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
		return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
	}
}
