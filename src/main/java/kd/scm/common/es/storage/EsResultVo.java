/*
 * Result holder with one getter and setter per field and no logic; reference fields are null and
 * totalHits is 0 until a caller sets them.
 */
package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A search result: hit count, hit sources, raw and converted aggregations, the last hit's sort
 * values and the target object.
 */
public class EsResultVo {

    private long totalHits;
    private List<Map<String, Object>> resultData;
    private Map<String, Map<String, Object>> aggsData;
    private Map<String, Map<String, Object>> convertedAggResult;
    /**
     * An Object array, so values of differently typed sort fields, e.g. a number then a string,
     * fit side by side.
     */
    private Object[] objSortValues;
    /**
     * Setters keep the given references without copying, so later changes to a passed list, map or
     * object show through the getters.
     */
    private DynamicObject targetDyn;

    public long getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(long totalHits) {
        this.totalHits = totalHits;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public Map<String, Map<String, Object>> getAggsData() {
        return aggsData;
    }

    public void setAggsData(Map<String, Map<String, Object>> aggsData) {
        this.aggsData = aggsData;
    }

    public Map<String, Map<String, Object>> getConvertedAggResult() {
        return convertedAggResult;
    }

    public void setConvertedAggResult(Map<String, Map<String, Object>> convertedAggResult) {
        this.convertedAggResult = convertedAggResult;
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }

    public DynamicObject getTargetDyn() {
        return targetDyn;
    }

    public void setTargetDyn(DynamicObject targetDyn) {
        this.targetDyn = targetDyn;
    }
}
