package device.customization;

import android.app.job.JobInfo;

/**
 * Marks jobs built by a JobInfo.Builder as expedited.
 */
public abstract class ExpeditedJobHelper {

    /**
     * Requires API level 31, where JobInfo.Builder.setExpedited was added.
     */
    public static void setExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }
}
