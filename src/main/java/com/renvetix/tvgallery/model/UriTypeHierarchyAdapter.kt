/*
 * Lets Gson read and write android Uri values as plain JSON strings: Uri.parse on the way in,
 * toString on the way out, so a round trip keeps the same text.
 */
package com.renvetix.tvgallery.model

import android.net.Uri
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class UriTypeHierarchyAdapter : JsonDeserializer<Uri>, JsonSerializer<Uri> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Uri {
        // asString throws for a JSON object, so a non-string value fails here.
        return Uri.parse(json.asString)
    }

    override fun serialize(
        src: Uri,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonPrimitive(src.toString())
    }
}
