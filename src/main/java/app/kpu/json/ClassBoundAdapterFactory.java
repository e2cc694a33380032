/*
 * A Gson factory that claims every type assignable to a given base class. It serializes such types
 * through an intermediate JsonElement tree, using the next adapter Gson would pick for that type.
 */
package app.kpu.json;

import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class ClassBoundAdapterFactory implements TypeAdapterFactory {

    public final Class baseType;

    public ClassBoundAdapterFactory(Class baseType) {
        this.baseType = baseType;
    }

    @Override
    public final TypeAdapter create(Gson gson, final TypeToken typeToken) {
        final TypeAdapter typeAdapter;
        Class rawType = typeToken.getRawType();
        // For any other type it returns null, which tells Gson to try the remaining factories.
        if (this.baseType.isAssignableFrom(rawType)) {
            // getDelegateAdapter skips this factory, so the wrapper does not resolve back to
            // itself and recurse.
            final TypeAdapter delegate = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(TypeToken.get(JsonElement.class));
            // Goes through the JSON tree: the model's own adapter builds it, the element adapter writes it
            typeAdapter = new TypeAdapter() {
                @Override
                public void write(JsonWriter out, Object value) throws IOException {
                    JsonElement tree = delegate.toJsonTree(value);
                    elementAdapter.write(out, tree);
                }

                @Override
                public Object read(JsonReader in) throws IOException {
                    JsonElement tree = elementAdapter.read(in);
                    return delegate.fromJsonTree(tree);
                }
            };
        } else {
            typeAdapter = null;
        }
        return typeAdapter;
    }

}
