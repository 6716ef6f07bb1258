/*
 * Converts a raw aggregation result into a map keyed by output field.
 */
package kd.scm.pbd.domain.model.esconfig;

import java.util.Map;

public interface EsAggResultConverter {

    Map<String, Object> convert(Object object);

}
