/*
 * IPC channel that sends callbacks and recycle requests to a remote client service reached through
 * a proxy over the given binder. Both calls share one error rule. An IPCException passes through
 * unchanged, a RemoteException is wrapped with a code specific to the operation, and anything else
 * is wrapped with code 9.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import com.taobao.aranger.core.entity.Callback;
import com.taobao.aranger.core.entity.Reply;
import com.taobao.aranger.core.ipc.proxy.ClientServiceProxy;
import com.taobao.aranger.exception.IPCException;
import com.taobao.aranger.intf.IClientService;

import java.util.List;

public class ClientServiceChannel extends com.taobao.aranger.core.ipc.channel.a {

    public final IClientService clientService;
    public ClientServiceChannel(IBinder token) {
        // The proxy is built once here and reused for every call on this channel.
        IClientService client = ClientServiceProxy.getProxy(token);
        this.clientService = client;
    }


    @Override
    public Reply a(Callback callback) throws IPCException {
        try {
            Reply sendCallback = clientService.sendCallback(callback);
            return sendCallback;
        } catch (Exception ex) {
            if (ex instanceof IPCException) {
                throw (IPCException) ex;
            }
            if (ex instanceof RemoteException) {
                // Code 2 marks a remote failure while sending a callback; recycle uses 27 for the
                // same case.
                throw new IPCException(2, ex);
            }
            throw new IPCException(9, ex);
        }
    }

    @Override
    public void internalRecycle(List<String> ids) throws IPCException {
        try {
            clientService.recycle(ids);
        } catch (Exception ex) {
            if (ex instanceof IPCException) {
                throw (IPCException) ex;
            }
            if (ex instanceof RemoteException) {
                throw new IPCException(27, ex);
            }
            throw new IPCException(9, ex);
        }
    }

}
