package com.alnoro.wrenda.commonlibrary.tools.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A provider for a custom Gson instance, one per thread.
 */
public class GsonProvider {
    /**
     * A separate Gson is built lazily for each thread that asks for one.
     */
    private static ThreadLocal<Gson> gsonThreadLocal = new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
            return createBuilder().create();
        }
    };

    /**
     * Never read in this class. Each thread would get its own builder with the same factory
     * registered.
     */
    private static ThreadLocal<GsonBuilder> builderThreadLocal = new ThreadLocal<GsonBuilder>() {
        @Override
        protected GsonBuilder initialValue() {
            return createBuilder();
        }
    };


    /**
     * Creates a new instance of {@code GsonBuilder} with the custom {@code TypeAdapterFactory}.
     *
     * @return A new instance
     */
    private static GsonBuilder createBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapterFactory(new GsonTypeAdapterFactory());
        return builder;
    }

    /**
     * Returns an instance of Gson pre-configured with the custom {@code TypeAdapterFactory}.
     *
     * @return An instance of pre-configured Gson object.
     */
    public static Gson getGsonInstance() {
        return gsonThreadLocal.get();
    }

    /**
     * A custom {@code TypeAdapterFactory} that skips values which fail to deserialize and reads them as null.
     */
    private static class GsonTypeAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
            // The delegate is the adapter Gson would have used without this factory. Wrapping it
            // avoids recursing back into this factory.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                // A value that fails to deserialize becomes null instead of failing the whole
                // document. This applies at every nesting level, because the factory wraps every
                // type.
                @Override
                public T read(JsonReader in) throws IOException {
                    try {
                        return delegate.read(in);
                    } catch (Exception e) {
                        // Skips the rest of the bad value so the reader stays aligned for the next
                        // field. This assumes the delegate has not already consumed it.
                        in.skipValue();
                        return null;
                    }
                }

            };
        }
    }

}
