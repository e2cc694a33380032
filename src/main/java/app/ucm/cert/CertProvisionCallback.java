/*
 * Relays the outcome of a certificate provisioning request to a thread waiting on the shared
 * condition variable. Each outcome callback appends a bracketed entry to the shared log, writes
 * the result code, then opens the condition. Status changes are ignored. An exception while
 * recording is rethrown as KnoxZtException.
 */
package app.ucm.cert;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;

import com.samsung.android.knox.zt.KnoxZtException;
import com.samsung.android.knox.zt.devicetrust.cert.ICertProvisionListener;

public final class CertProvisionCallback implements ICertProvisionListener {
  public final StringBuilder log;
  /**
   * Caller-owned one-element slot: element 0 becomes 0 on success or -1 on error, and should be
   * read only after the condition opens.
   */
  public final int[] result;
  public final ConditionVariable condition;

  public CertProvisionCallback(StringBuilder log, int[] result, ConditionVariable condition) {
    this.log = log;
    this.result = result;
    this.condition = condition;
  }

  @Override
  public final void onSuccess(Bundle bundle) {
    try {
      Log.i("UCMPolicyMDMUtils", "Provision Cert.onSuccess");
      log.append("[").append("Provision Cert.onSuccess").append("]");
      result[0] = 0;
      condition.open();
    } catch (Exception e) {
      e.printStackTrace();
      throw new KnoxZtException("Provision Cert.onSuccess failed");
    }
  }

  @Override
  public final void onError(int errorCode, String errorMessage) {
    try {
      Log.i("UCMPolicyMDMUtils", "Provision Cert.onError(" + errorCode + ", " + errorMessage + ")");
      log.append("[").append("Provision Cert.onError(" + errorCode + ", " + errorMessage + ")").append("]");
      result[0] = -1;
      condition.open();
    } catch (Exception e) {
      e.printStackTrace();
      throw new KnoxZtException("Provision Cert.onError failed");
    }
  }

  @Override
  public final void onStatusChange(String statusCode, String message) {

  }
}
