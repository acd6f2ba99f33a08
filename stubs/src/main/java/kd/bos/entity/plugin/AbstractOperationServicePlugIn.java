// Stand-in of the platform's AbstractOperationServicePlugIn: an operation's server-side plug-in, listed in the
// entity metadata under the operation's "plugins"; the host calls it after the operation's change.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
