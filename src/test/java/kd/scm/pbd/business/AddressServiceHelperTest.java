/*
 * Runs AddressServiceHelper.matchAddressByEcType on fixture address data for the e-commerce type
 * jd. It checks the counts from the root, the saved relation rows and their reuse on a second run,
 * matching limited to a subtree, and the error and empty results for bad arguments. Each test
 * resets the store and reloads the fixture first, so counts and row totals start fresh.
 */
package kd.scm.pbd.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataLoader;
import kd.bos.standin.EntityStore;

public class AddressServiceHelperTest {
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Before
    public void setUp() {
        EntityStore.reset();
        DataLoader.load("stubs/examples/address.json");
    }

    /**
     * Reads the single relation row of one base-data address for type jd.
     */
    private static DynamicObject rel(long addressId) {
        return QueryServiceHelper.queryOne("pbd_maladdressrel", "id,emaladdressid,longnumber,matchstatus",
                new QFilter[]{new QFilter("addressid", "=", addressId), new QFilter("emaltype", "=", "jd")});
    }

    @Test
    public void matchFromRootCountsAndSecondRunUpdatesRows() {
        // 10 enabled divisions; only 三沙市 has no counterpart, names with a suffix on one side still match
        Map<String, Integer> result = new AddressServiceHelper().matchAddressByEcType(ROOT, "jd");
        // Success plus failure gives the sum: 9 + 1 = 10.
        assertEquals(9, (int) result.get("successCnt"));
        assertEquals(1, (int) result.get("failCnt"));
        assertEquals(10, (int) result.get("sumCnt"));
        DynamicObject guangdong = rel(2001L);
        assertEquals(5001L, guangdong.getLong("emaladdressid"));
        assertEquals("e44", guangdong.getString("longnumber"));
        assertEquals("1", guangdong.getString("matchstatus"));
        // A lower-level node also stores its matched node's long number.
        assertEquals("e45.01", rel(2021L).getString("longnumber"));
        // The unmatched division is saved with the failed code.
        assertEquals("0", rel(2031L).getString("matchstatus"));

        // A second run must update rather than insert: still ten rows, and Guangdong keeps the
        // same row id.
        new AddressServiceHelper().matchAddressByEcType(ROOT, "jd");
        DynamicObjectCollection rows = QueryServiceHelper.query("pbd_maladdressrel", "id", new QFilter[0]);
        assertEquals(10, rows.size());
        assertEquals(guangdong.getLong("id"), rel(2001L).getLong("id"));
    }

    @Test
    public void nodeBelowRootLimitsToSubtree() {
        new AddressServiceHelper().matchAddressByEcType(ROOT, "jd");
        // Starting at 2001 counts only its subtree of six nodes, all matched, so the one failure
        // seen from the root lies outside it.
        Map<String, Integer> result = new AddressServiceHelper().matchAddressByEcType("2001", "jd");
        assertEquals(6, (int) result.get("successCnt"));
        assertEquals(0, (int) result.get("failCnt"));
        assertEquals(6, (int) result.get("sumCnt"));
    }

    @Test
    public void unknownNodeOrEmptyArguments() {
        try {
            // An id with no division row raises KDBizException with this message.
            new AddressServiceHelper().matchAddressByEcType("999", "jd");
            throw new AssertionError("no exception");
        } catch (KDBizException e) {
            assertEquals("当前选择的地址节点不存在，请检查。", e.getMessage());
        }
        // A blank node id or a null type gives an empty map rather than an exception.
        assertTrue(new AddressServiceHelper().matchAddressByEcType("", "jd").isEmpty());
        assertTrue(new AddressServiceHelper().matchAddressByEcType(ROOT, null).isEmpty());
    }
}
