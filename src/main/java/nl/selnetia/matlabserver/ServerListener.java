/*
 * Callback a MatlabServer invokes on its Caller thread for each request.
 */
package nl.selnetia.matlabserver;

import java.util.EventListener;

public interface ServerListener extends EventListener{
    public void serverInvoked( ServerEvent event );
}
