/*
 * Starts purchase data handling away from the calling thread. A JSON argument string is
 * deserialized and given to a new PurDataHandleEngine, which runs on a shared fixed pool. Retry
 * and skip of a stored result each run once on a named pool through ThreadPools.executeOnce. Each
 * method returns before the work finishes, so callers receive no result or error from the engine.
 */
package kd.scm.pbd.business;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.pbd.service.datahandle.PurDataHandleEngine;

/**
 * 采购数据处理服务
 **/
public class PurDataHandleServiceHelper {

	/**
	 * One static pool is shared by all instances, so at most four doPurDataHandle runs execute at
	 * the same time.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("ThreadPool-PurDataHandleServiceHelper", 4, "pbd");

	public void doPurDataHandle(String abstractDataHandleArgs){
		// The arguments are parsed on the caller's thread, so malformed JSON fails here before any
		// task is queued.
		PurDataHandleArgs args = SerializationUtils.fromJsonString(abstractDataHandleArgs, PurDataHandleArgs.class);
		PurDataHandleEngine dataHandleEngine = new PurDataHandleEngine();
		threadPool.execute(() -> dataHandleEngine.doPurDataHandle(args));
	}

	/**
	 * 对失败数据进行重试操作
	 * @param purDataHandleResultId 处理结果id
	 */
	public static void retryPurDataHandle(Long purDataHandleResultId) {
		PurDataHandleEngine purDataHandleEngine = new PurDataHandleEngine();
		ThreadPools.executeOnce("http-request-pool-PurDataHandleServiceHelper-PurDataHandleServiceHelper", () -> purDataHandleEngine.retryPurDataHandle(purDataHandleResultId));
	}

	/**
	 * 对失败数据进行单据跳过
	 * @param purDataHandleResultId 处理结果id
	 */
	public static void skipPurDataHandle(Long purDataHandleResultId) {
		PurDataHandleEngine purDataHandleEngine = new PurDataHandleEngine();
		ThreadPools.executeOnce("http-request-pool-PurDataHandleServiceHelper-PurDataHandleServiceHelper", () -> purDataHandleEngine.skipPurDataHandle(purDataHandleResultId));
	}
}
