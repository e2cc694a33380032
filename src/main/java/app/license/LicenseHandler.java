/*
 * Runs a license activation as a state machine on a Looper thread, driven by KESLicenseEvent
 * ordinals in message.what. BIND_KES binds to the agent service, and the KesServiceConnection
 * callbacks then post ACTIVATE_LICENSE or RETRY_BINDING_KES. Activation registers a
 * HandlerCallback with the premium key and package name. Failure paths post COMPLETE with an error
 * code, which unbinds and passes the code to LicenseManager. The connection, service and
 * retryCount fields are shared with KesServiceConnection, which writes them from its binding
 * callbacks.
 */
package app.license;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;


import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import license.agent.AgentServiceInterface;
import license.agent.AgentServiceProxy;

public final class LicenseHandler extends Handler
{
	 public final String premiumKey;

	 public final String packageName;

	public KesServiceConnection connection = null;

	public AgentServiceInterface service = null;

	public int retryCount = 0;

	public LicenseHandler(Looper looper, String premiumKey, String packageName)
	{
		super(looper);

		this.premiumKey = premiumKey;
		this.packageName = packageName;
	}

	/**
	 * Queues COMPLETE with the code in arg1. The code uses 1001 for an empty package name and 1002
	 * for binding or remote failures.
	 */
	public final void sendCompletion(int errorCode)
	{
		sendMessage(
			Message.obtain(this, KESLicenseEvent.COMPLETE.ordinal(), errorCode, 0));
	}

	/**
	 * Creates a fresh connection on each call. A false result means the system refused the bind or
	 * the call threw, and the exception is only logged.
	 */
	public final boolean bindService2()
	{
		KpuLog.logInfo("KESLicenseHandler", "bindService", false);
		connection = new KesServiceConnection(this);
		Intent intent = new Intent();
		intent.setAction("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.AGENT_SERVICE");
		intent.setPackage("com.sec.enterprise.knox.cloudmdm.smdms");

		boolean status = false;

		try
		{
			status = DeviceState.getContext()
				.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
		}
		catch(Exception ex)
		{
			KpuLog.logError("KESLicenseHandler", ex.getMessage());
		}

		return status;
	}

	public final void unbindFromService()
	{
		KpuLog.logInfo("KESLicenseHandler", "unbindFromService", false);
		// Unbinding happens only while a service is connected, and service and connection are
		// cleared only if unbindService returns without throwing.
		if(service != null)
		{
			try
			{
				DeviceState.getContext().unbindService(connection);
				service = null;
				connection = null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public final void handleMessage(Message message)
	{
		KpuLog.logInfo("KESLicenseHandler", "@handleMessage", false);
		// message.what must be a valid KESLicenseEvent ordinal; any other value throws
		// ArrayIndexOutOfBoundsException.
		KESLicenseEvent event = KESLicenseEvent.values()[message.what];

		switch(event)
		{
			case BIND_KES:
				// Allows two rebinds after the binding dies or is null; after that, COMPLETE is
				// sent with 1002.
				retryCount = 2;
				if(!this.bindService2())
				{
					KpuLog.logError("KESLicenseHandler", "Bind failure");
					sendCompletion(1002);
				}
				return;

			// The AgentService was found
			case ACTIVATE_LICENSE:
				activate_license: {
					KpuLog.logInfo("KESLicenseHandler",
					    "@handleMessage msg: MSG_ACTIVATE_LICENSE", false);
					String premiumKey = this.premiumKey;
					String packageName = this.packageName;

					KpuLog.logSensitive("KESLicenseHandler", "activateLicense: mPremiumKey "
						+ premiumKey + "; mPackageName " + packageName, false);

					// A null or empty package name ends the flow with 1001 before the service is
					// touched.
					if(TextUtils.isEmpty(packageName))
					{
						KpuLog.logInfo(
						    "KESLicenseHandler", "@activateLicense - empty package name.", false);

						sendCompletion(1001);
						return;
					}

					AgentServiceInterface service = this.service;

					// With no connected service, the event is dropped without posting COMPLETE.
					if(service == null) break activate_license;

					try
					{
						// A RemoteException thrown by registration ends the flow with 1002.
						HandlerCallback callback = new HandlerCallback(this);
						((AgentServiceProxy)service).registerListener(
						    premiumKey, packageName, callback);
					}
					catch(RemoteException e)
					{
						e.printStackTrace();
						sendCompletion(1002);
					}
				}
				return;

			case RETRY_BINDING_KES:
				KpuLog.logInfo("KESLicenseHandler",
				    "@handleMessage msg: MSG_RETRY_BINDING_KES", false);
				// Unbinds any connected service first, then rebinds with a new connection. The
				// connection callback has already decremented retryCount.
				unbindFromService();
				this.bindService2();
				return;

			case COMPLETE:
				// Resets retryCount so later binding failures go straight to completion, unbinds,
				// then hands arg1, the error code, to LicenseManager.
				retryCount = 0;
				unbindFromService();
				LicenseManager.getInstance().notifyLicenseActivation(message.arg1);
		}
	}
}
