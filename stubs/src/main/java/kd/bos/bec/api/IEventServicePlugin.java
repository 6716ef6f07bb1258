// Stand-in for the host platform: a plug-in called on business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
	Object handleEvent(KDBizEvent evt);
}
