/*
 * Checks which implementation getJointSystemBotpService returns for the types self, eas and
 * xkcloud, and how passing true changes both the class returned and whether it is reused.
 */
package kd.scm.pbd.business;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scm.common.service.botp.impl.EasBotpServiceImpl;
import kd.scm.common.service.botp.impl.RepcBotpServiceImpl;
import kd.scm.common.service.botp.impl.XhBotpServiceImpl;
import kd.scm.common.service.botp.impl.XkBotpServiceImpl;

public class PbdSystemJointBotpServiceHelperTest {
    @Test
    public void serviceClassPerTypeCachedExceptRepc() {
        assertTrue(PbdSystemJointBotpServiceHelper.getJointSystemBotpService("self") instanceof XhBotpServiceImpl);
        assertTrue(PbdSystemJointBotpServiceHelper.getJointSystemBotpService("eas") instanceof EasBotpServiceImpl);
        assertTrue(PbdSystemJointBotpServiceHelper.getJointSystemBotpService("xkcloud", false) instanceof XkBotpServiceImpl);
        // assertSame shows the eas service is held and reused, not built on each call.
        assertSame(PbdSystemJointBotpServiceHelper.getJointSystemBotpService("eas"),
                PbdSystemJointBotpServiceHelper.getJointSystemBotpService("eas"));
        // With true, eas gives a RepcBotpServiceImpl instead, and two calls give two distinct
        // objects, so this path does not reuse an instance.
        assertTrue(PbdSystemJointBotpServiceHelper.getJointSystemBotpService("eas", true) instanceof RepcBotpServiceImpl);
        assertNotSame(PbdSystemJointBotpServiceHelper.getJointSystemBotpService("eas", true),
                PbdSystemJointBotpServiceHelper.getJointSystemBotpService("eas", true));
    }
}
