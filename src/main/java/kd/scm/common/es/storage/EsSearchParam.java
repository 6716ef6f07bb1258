package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A search: filters, sorts, the zero-based page number, the page size, and the object that the
 * output configuration fills (a new one of the target entity when none is given).
 */
public class EsSearchParam {

    /**
     * Empty by default: no filter matches every document, and no sort keeps the server's order.
     */
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private List<EsSortField> esSortFields = new ArrayList<>();
    /**
     * Zero-based: with the default size of 10, page 2 starts at hit 20.
     */
    private int pageNum;
    private int pageSize = 10;
    /**
     * When null, a new object of the target entity is filled instead.
     */
    private DynamicObject targetDyn;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public List<EsSortField> getEsSortFields() {
        return esSortFields;
    }

    public void setEsSortFields(List<EsSortField> esSortFields) {
        this.esSortFields = esSortFields;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public DynamicObject getTargetDyn() {
        return targetDyn;
    }

    public void setTargetDyn(DynamicObject targetDyn) {
        this.targetDyn = targetDyn;
    }
}
