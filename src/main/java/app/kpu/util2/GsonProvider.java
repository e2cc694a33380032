package app.kpu.util2;

import h1.Gson;
import h1.GsonBuilder;

import allocator.e_2;

import java.util.ArrayList;

public abstract class GsonProvider {

    public static final Gson gson;

    public static final Gson gsonWithAdapter;

    static {
        final ApplicationPolicyExtApplier applicationPolicyExtApplier = new ApplicationPolicyExtApplier();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.g = true;
        gsonBuilder.k = true;
        gsonBuilder.j = false;
        gson = gsonBuilder.create();

        GsonBuilder adapterBuilder = new GsonBuilder();
        adapterBuilder.g = true;
        adapterBuilder.k = true;
        adapterBuilder.j = false;
        // the applier is added to the list of a copy of the builder's excluder
        e_2 excluder = adapterBuilder.a;
        e_2 excluderCopy = excluder.clone();
        ArrayList strategies = new ArrayList<>(excluder.e);
        excluderCopy.e = strategies;
        strategies.add(applicationPolicyExtApplier);
        adapterBuilder.a = excluderCopy;
        gsonWithAdapter = adapterBuilder.create();
    }

    public static Gson getGson(){
        return gson;
    }
}
