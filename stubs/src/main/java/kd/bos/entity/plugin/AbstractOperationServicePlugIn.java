// Stand-in for the host platform: base class of operation plug-ins named in entity metadata.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
