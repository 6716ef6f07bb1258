/*
 * A sub-task step: its setters hand it its id, the shared context and the result manager, and
 * execute does the work.
 */
package kd.scm.common.helper.datahandle;

public interface IPurDataHandleAction {

	void setSubTaskId(Long subTaskId);

	void setContext(PurDataHandleContext context);

	void setResultManager(PurDataHandleResultManager resultManager);

	void execute();
}
