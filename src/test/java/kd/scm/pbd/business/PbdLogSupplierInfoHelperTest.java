/*
 * setUp saves one logistics supplier by number and name through the helper. The tests then check
 * that it is stored with status C and can be found by number and by name, and that unknown keys
 * give null. They also check that a rename applies unless only letter case differs, with the
 * remark showing whether the record was imported or updated.
 */
package kd.scm.pbd.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.EntityStore;

public class PbdLogSupplierInfoHelperTest {
    private Long id;

    @Before
    public void setUp() {
        EntityStore.reset();
        Map<String, String> param = new HashMap<>();
        param.put("number", "LS001");
        param.put("name", "Swift Express");
        id = PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(param);
    }

    @Test
    public void savedIsAuditedAndFound() {
        assertEquals("C", BusinessDataServiceHelper.loadSingle(id, "pur_logsupplier").getString("status"));
        assertEquals(id, PbdLogSupplierInfoHelper.getLogisticsSupplierIdForNumber("LS001"));
        assertEquals(id, PbdLogSupplierInfoHelper.getLogisticsSupplierIdForName("Swift Express"));
        // An unknown number or name yields null rather than an exception.
        assertNull(PbdLogSupplierInfoHelper.getLogisticsSupplierIdForNumber("LS404"));
        assertNull(PbdLogSupplierInfoHelper.getLogisticsSupplierIdForName("Nobody"));
    }

    @Test
    public void renamedUnlessOnlyLetterCaseDiffers() {
        // The same name in another case leaves both name and remark as they were after import.
        PbdLogSupplierInfoHelper.updateLogisticsSupplierInfo(id, "SWIFT EXPRESS");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(id, "pur_logsupplier");
        assertEquals("Swift Express", supplier.getLocaleString("name").getLocaleValue_zh_CN());
        assertEquals("auto import", supplier.getString("remark"));

        // A real rename changes the zh_CN name and sets the remark to auto update; lookup by the
        // new name finds the same id.
        PbdLogSupplierInfoHelper.updateLogisticsSupplierInfo(id, "Swift Logistics");
        supplier = BusinessDataServiceHelper.loadSingle(id, "pur_logsupplier");
        assertEquals("Swift Logistics", supplier.getLocaleString("name").getLocaleValue_zh_CN());
        assertEquals("auto update", supplier.getString("remark"));
        assertEquals(id, PbdLogSupplierInfoHelper.getLogisticsSupplierIdForName("Swift Logistics"));
    }
}
