/*
 * Checks how tracking configs in the fixture are parsed and how the tracker map links bills,
 * config 11 by a field and config 12 through BOTP link records. parseLinkBillConfigMap yields
 * source and target entities and keys. assembleTrackerList yields an ordered map from the starting
 * entity to its own bill id, followed by the other entity and the linked ids.
 */
package kd.scm.pbd.business;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.DataLoader;
import kd.bos.standin.EntityStore;

public class PbdBusinessTrackingTest {
    @Before
    public void setUp() {
        EntityStore.reset();
        DataLoader.load("tracking.json");
    }

    @Test
    public void linkConfigParsedForFieldAndBotpLink() {
        Map<String, String> field = PbdBusinessTrackingDataHelper.parseLinkBillConfigMap("11");
        assertEquals("pur_order", field.get("sourceentity"));
        assertEquals("pur_receipt", field.get("targetentity"));
        assertEquals("srcbillno", field.get("targetLinkFiledKey"));
        // For a field link, the target key is qualified by its entry path while the source key
        // stays a plain header field.
        assertEquals("billno", field.get("fullSourceKey"));
        assertEquals("billentry.srcbillno", field.get("fullTargetKey"));
        Map<String, String> botp = PbdBusinessTrackingDataHelper.parseLinkBillConfigMap("12");
        // A BOTP link joins on id on both sides.
        assertEquals("id", botp.get("fullSourceKey"));
        assertEquals("id", botp.get("fullTargetKey"));
    }

    /**
     * Checks key order with the starting entity first and that the starting bill id comes first in
     * its own list. Linked ids are compared as sets, ignoring order and repeats.
     */
    private static void assertTracker(String config, String entity, long billId, String other, Long... linked) {
        LinkedHashMap<String, Collection<Long>> map = PbdBusinessTrackerExecuteHelper.assembleTrackerList(config, entity, billId);
        assertEquals(Arrays.asList(entity, other), Arrays.asList(map.keySet().toArray()));
        assertEquals(billId, (long) map.get(entity).iterator().next());
        assertEquals(new HashSet<>(Arrays.asList(linked)), new HashSet<>(map.get(other)));
    }

    @Test
    public void trackerMapForFieldAndBotpLink() {
        // field link: receipts whose entry holds the order's number (not the return 204), and back
        assertTracker("11", "pur_order", 101L, "pur_receipt", 201L, 202L);
        // The reverse direction from receipt 201 finds both orders 101 and 102.
        assertTracker("11", "pur_receipt", 201L, "pur_order", 101L, 102L);
        // BOTP link: the host's link records, both ways
        assertTracker("12", "pur_order", 101L, "pur_receipt", 203L);
        assertTracker("12", "pur_receipt", 203L, "pur_order", 101L);
    }
}
