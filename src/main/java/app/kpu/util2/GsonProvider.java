/*
 * Builds two shared Gson instances once at class load with identical settings: nulls written,
 * pretty printed, HTML characters left unescaped. gsonWithAdapter differs only by an exclusion
 * strategy that applies when serializing, so both read JSON the same way.
 */
package app.kpu.util2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonProvider {

    public static final Gson gson;

    public static final Gson gsonWithAdapter;

    static {
        final ApplicationPolicyExtApplier applicationPolicyExtApplier = new ApplicationPolicyExtApplier();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.disableHtmlEscaping();
        gson = gsonBuilder.create();

        GsonBuilder adapterBuilder = new GsonBuilder();
        adapterBuilder.serializeNulls();
        adapterBuilder.setPrettyPrinting();
        adapterBuilder.disableHtmlEscaping();
        // the applier leaves @SensitiveData fields out when serializing
        adapterBuilder.addSerializationExclusionStrategy(applicationPolicyExtApplier);
        gsonWithAdapter = adapterBuilder.create();
    }

    /**
     * Returns the instance without the exclusion strategy.
     */
    public static Gson getGson(){
        return gson;
    }
}
