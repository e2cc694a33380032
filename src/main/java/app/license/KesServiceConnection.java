/*
 * Turns binding callbacks for the agent service into events on a LicenseHandler. A successful
 * connection stores the service interface in the handler and queues ACTIVATE_LICENSE. A died or
 * null binding clears the service and either queues RETRY_BINDING_KES while retryCount is above
 * zero or sends completion code 1002. A plain disconnect only clears the service. All state lives
 * in the handler's public fields, and each callback writes handler.service.
 */
package app.license;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;


import app.kpu.util.KpuLog;
import license.agent.AgentService;
import license.agent.AgentServiceInterface;
import license.agent.AgentServiceProxy;

public final class KesServiceConnection implements ServiceConnection
{
	public final LicenseHandler handler;

	public KesServiceConnection(LicenseHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public final void onBindingDied(ComponentName componentName)
	{
		KpuLog.logInfo("KESLicenseHandler", "onBindingDied", false);
		handler.service = null;

		// BIND_KES sets retryCount to 2, so a binding that keeps dying is retried twice (2 -> 1 ->
		// 0), and the third failure reports 1002.
		if(handler.retryCount > 0)
		{
			handler.retryCount--;
			handler.sendMessage(
				Message.obtain(handler, KESLicenseEvent.RETRY_BINDING_KES.ordinal()));
		}
		else
		{
			handler.sendCompletion(1002);
		}
	}

	@Override
	public final void onNullBinding(ComponentName componentName)
	{
		KpuLog.logInfo("KESLicenseHandler", "onNullBinding", false);
		handler.service = null;

		if(handler.retryCount > 0)
		{
			handler.retryCount--;
			handler.sendMessage(Message.obtain(
				handler, KESLicenseEvent.RETRY_BINDING_KES.ordinal()));
		}
		else
		{
			handler.sendCompletion(1002);
		}
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		KpuLog.logInfo("KESLicenseHandler", "onServiceConnected", false);

		// Reading the field makes sure the stub class is initialized
		int initMarker = AgentService.initMarker;
		AgentServiceInterface service;
		if(binder == null)
		{
			service = null;
		}
		else
		{
			IInterface localInterface = binder.queryLocalInterface(
				"com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
			// A binder from the same process yields its local object directly; otherwise calls go
			// through an AgentServiceProxy wrapping the binder.
			service = localInterface != null && localInterface instanceof AgentServiceInterface
				? (AgentServiceInterface)localInterface
				: new AgentServiceProxy(binder);
		}

		// The service must be stored before ACTIVATE_LICENSE is queued, because that event reads
		// handler.service and does nothing when it is null.
		handler.service = service;

		handler.sendMessage(Message.obtain(handler, KESLicenseEvent.ACTIVATE_LICENSE.ordinal()));
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		KpuLog.logInfo("KESLicenseHandler", "onServiceDisconnected", false);
		// Unlike the two binding failures, this sends neither a retry nor a completion.
		handler.service = null;
	}
}
