/*
 * Chooses the BOTP rule service for a connected system type. The one-argument method keeps one
 * instance per type in a concurrent map, creating it on first request for "self", "eas" or
 * "xkcloud". The two-argument method returns a Repc service when isRepcSource is true and
 * otherwise uses the cached lookup.
 */
package kd.scm.pbd.business;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.impl.EasBotpServiceImpl;
import kd.scm.common.service.botp.impl.RepcBotpServiceImpl;
import kd.scm.common.service.botp.impl.XhBotpServiceImpl;
import kd.scm.common.service.botp.impl.XkBotpServiceImpl;

/**
 * description: 处理对接系统的botp 规则 转向接口
 */
public final class PbdSystemJointBotpServiceHelper {

    private static final Map<String, BotpService> servicesMap = new ConcurrentHashMap<>(16);


    /**
     * 获取botpService
     *
     * @param jointSystemType 对接系统类型
     * @return 对应的botpService,未知类型返回null
     */
    public static BotpService getJointSystemBotpService(String jointSystemType) {
        // A null type makes ConcurrentHashMap.get throw NullPointerException. Unknown types are
        // never cached, so each call for one runs the switch again and returns null.
        BotpService botpService = servicesMap.get(jointSystemType);
        if (null != botpService) {
            return botpService;
        }
        switch (jointSystemType) {
            case "self":
                botpService = new XhBotpServiceImpl();
                break;
            case "eas":
                botpService = new EasBotpServiceImpl();
                break;
            case "xkcloud":
                botpService = new XkBotpServiceImpl();
                break;
            default:
                break;
        }
        if (null != botpService) {
            servicesMap.put(jointSystemType, botpService);
        }
        return botpService;
    }

	public static BotpService getJointSystemBotpService(String jointSystemType,Boolean isRepcSource) {
		if(isRepcSource){
			// The Repc service is built anew on every call and is never put in the cache.
			return new RepcBotpServiceImpl();
		}else{
			return PbdSystemJointBotpServiceHelper.getJointSystemBotpService(jointSystemType);
		}
	}
}
