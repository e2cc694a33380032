package app.kpu.json;

import com.google.gson.reflect.TypeToken;

import h1.Gson;
import h1.TypeAdapter;
import h1.TypeAdapterFactory;
import h1.p_2;

import k1.q_2;

public abstract class ClassBoundAdapterFactory implements TypeAdapterFactory {

    public final Class baseType;

    public ClassBoundAdapterFactory(Class baseType) {
        this.baseType = baseType;
    }

    @Override
    public final TypeAdapter create(Gson gson, final TypeToken typeToken) {
        final TypeAdapter typeAdapter;
        Class rawType = typeToken.getRawType();
        if (this.baseType.isAssignableFrom(rawType)) {
            typeAdapter = new q_2(this, gson.getDelegateAdapter(this, typeToken), gson.getAdapter(TypeToken.get(p_2.class)));
        } else {
            typeAdapter = null;
        }
        return typeAdapter;
    }

}
