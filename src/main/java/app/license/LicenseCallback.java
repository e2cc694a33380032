/*
 * Contract for reporting a license outcome as success, failure, or an error with details.
 */
package app.license;

import com.samsung.android.knox.kpu.agent.report.ErrorParams;

public interface LicenseCallback
{

	void onError(ErrorParams errorParams);

	void onFailure();

	void onSuccess();
	
}
