/*
 * Reads and writes AdPresentation as a JSON object with snake_case keys through Moshi, handing
 * each value to a shared nullable adapter for its type. fromJson records which of the five keys
 * appeared in a bit mask. If all five were seen, it calls the plain constructor. Otherwise it
 * calls the defaults-aware constructor, which it looks up once by reflection and then caches.
 * toJson always writes all five keys, nulls included, in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class AdPresentationJsonAdapter(moshi: Moshi) : JsonAdapter<AdPresentation>() {

    /**
     * The order of these keys sets the indices that selectName returns in fromJson, so reordering
     * them would send values into the wrong fields.
     */
    private val options = JsonReader.Options.of(
        "format",
        "cta_enabled",
        "cta_variant",
        "tap_inset",
        "tap_surface",
    )

    /**
     * One String adapter serves format, cta_variant and tap_surface, while the boxed types keep
     * Boolean and Double nullable.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "format")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "ctaEnabled")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "tapInset")

    /**
     * Filled on the first parse that lacks a key and reused after that; a race between threads at
     * worst looks the constructor up twice.
     */
    @Volatile
    private var constructorRef: Constructor<AdPresentation>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("AdPresentation").append(')')
    }

    override fun fromJson(reader: JsonReader): AdPresentation {
        var format: String? = null
        var ctaEnabled: Boolean? = null
        var ctaVariant: String? = null
        var tapInset: Double? = null
        var tapSurface: String? = null
        // Every bit starts set, and bit i is cleared when key i is read, so a bit that is still
        // set marks an absent field; unknown keys never touch the mask.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> { format = nullableStringAdapter.fromJson(reader); mask = mask and 1.inv() }
                1 -> { ctaEnabled = nullableBooleanAdapter.fromJson(reader); mask = mask and 2.inv() }
                2 -> { ctaVariant = nullableStringAdapter.fromJson(reader); mask = mask and 4.inv() }
                3 -> { tapInset = nullableDoubleAdapter.fromJson(reader); mask = mask and 8.inv() }
                4 -> { tapSurface = nullableStringAdapter.fromJson(reader); mask = mask and 16.inv() }
            }
        }
        reader.endObject()
        // Reading all five keys clears the low five bits of -1, which gives -32; if only format
        // arrived, mask is -2 and the else branch runs.
        if (mask == -32) {
            return AdPresentation(format, ctaEnabled, ctaVariant, tapInset, tapSurface)
        } else {
            // Some fields were absent: use the synthetic defaults constructor with the presence mask
            val localConstructor = constructorRef
                ?: AdPresentation::class.java.getDeclaredConstructor(
                    String::class.java,
                    Boolean::class.javaObjectType,
                    String::class.java,
                    Double::class.javaObjectType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                    .also { constructorRef = it }
            // The mask tells the constructor which arguments to replace with their declared
            // defaults, and the trailing null fills its marker parameter.
            return localConstructor.newInstance(
                format,
                ctaEnabled,
                ctaVariant,
                tapInset,
                tapSurface,
                mask,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AdPresentation?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("format")
        nullableStringAdapter.toJson(writer, value_.format)

        writer.name("cta_enabled")
        nullableBooleanAdapter.toJson(writer, value_.ctaEnabled)

        writer.name("cta_variant")
        nullableStringAdapter.toJson(writer, value_.ctaVariant)

        writer.name("tap_inset")
        nullableDoubleAdapter.toJson(writer, value_.tapInset)

        writer.name("tap_surface")
        nullableStringAdapter.toJson(writer, value_.tapSurface)

        writer.endObject()
    }
}
