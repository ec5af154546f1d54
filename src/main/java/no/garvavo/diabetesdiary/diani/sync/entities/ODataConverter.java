/*
 * A Retrofit converter factory that strips an OData envelope from responses. For a Record response
 * it hands over to the next converter in the chain. For any other type it parses the body as the
 * envelope and returns its list.
 */
package no.garvavo.diabetesdiary.diani.sync.entities;

import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.Nullable;

import no.garvavo.diabetesdiary.record.Record;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class ODataConverter extends Converter.Factory {

    @Nullable
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {

        // This is looked up from the next factory before the Record check, so the lookup happens
        // even when it goes unused.
        final Converter<ResponseBody, OData> converter = retrofit.nextResponseBodyConverter(this, Types.newParameterizedType(OData.class, type), annotations);

        // A single Record response has no envelope, so it is converted directly.
        if (type == Record.class)
            return retrofit.nextResponseBodyConverter(this, type, annotations);

        // Unwrap the OData envelope and return only its "value" list
        return new Converter<ResponseBody, List<Record>>() {
            @Override
            public List<Record> convert(ResponseBody value) throws IOException {
                OData data = converter.convert(value);
                // This is null when the response had no "value" property.
                return data.list;
            }
        };
    }
}
