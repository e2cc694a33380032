/*
 * Activation-status listener stub that keeps the LicenseHandler which created it and registered it
 * with the agent service.
 */
package app.license;

import license.agent.LicenseActivationStatusListenerStub;

public final class HandlerCallback extends LicenseActivationStatusListenerStub
{
	public final LicenseHandler handler;

	public HandlerCallback(LicenseHandler handler)
	{
		super();
		this.handler = handler;
	}
}
