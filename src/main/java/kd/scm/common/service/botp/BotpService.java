package kd.scm.common.service.botp;

/**
 * description: 对接系统的botp 规则服务
 */
public interface BotpService {
}
