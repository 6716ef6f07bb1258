package kd.scm.common.service.botp.impl;

import kd.scm.common.service.botp.BotpService;

/**
 * description: 来源为REPC时的botp 规则服务
 */
public class RepcBotpServiceImpl implements BotpService {
}
