// Stand-in for the host platform: base class of scheduled tasks (kd.bos.schedule.executor), run with the job's params.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> map) throws KDException;
}
