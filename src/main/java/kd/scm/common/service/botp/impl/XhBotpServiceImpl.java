package kd.scm.common.service.botp.impl;

import kd.scm.common.service.botp.BotpService;

/**
 * description: 对接系统类型 self的botp 规则服务
 */
public class XhBotpServiceImpl implements BotpService {
}
