/*
 * Describes a dependent person record with optional personal, citizenship and residency fields;
 * the Parcelize plugin generates its parcelling, and create builds it from JSON. create unwraps an
 * optional "data" member and maps the resulting object onto the data class, whose fields are all
 * nullable or defaulted.
 */
package com.gartavex.gartavex.data.dependents

import android.os.Parcelable
import com.gartavex.gartavex.utils.GregorianDate
import com.gartavex.gartavex.utils.GartavexFullResult
import com.gartavex.gartavex.utils.toDataClass
import com.gartavex.gartavex.utils.toList
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.ParameterizedType

/**
 * id defaults to -1 and every other field to null, so a no-argument call yields an instance with
 * id -1.
 */
@Parcelize data class Dependent(
    @JvmField val id: Int = -1,
    @JvmField val firstName: String? = null,
    @JvmField val lastName: String? = null,
    @JvmField val relationship: String? = null,
    @JvmField val dob: GregorianDate? = null,
    @JvmField val citizenship: String? = null,
    @JvmField val willAccompany: Boolean? = null,
    @JvmField val permanentUSResident: Boolean? = null,
    @JvmField val dualCitizenship: String? = null
) : Parcelable {
    /**
     * Joins the names with one space when both exist and returns the one present otherwise. It
     * returns null when both are null; firstName "A" with lastName null gives "A".
     */
    fun getFullName() =
        if (firstName == null) lastName
        else if (lastName == null) firstName
        else "$firstName $lastName"

    companion object {
        @JvmStatic
        fun create(d: JSONObject) = if (Dependent::class.annotations.any { it is GartavexFullResult }) {
            d.toDataClass(Dependent::class)
        } else (d.opt("data") ?: d).let { data ->
            when (data) {
                is JSONArray -> {
                    // Dependent is neither an array nor a List type, so an array payload reaches
                    // the throwing else branch.
                    val cls = when {
                        Dependent::class.java.isArray ->
                            Dependent::class.java.componentType
                        List::class.java.isAssignableFrom(Dependent::class.java) ->
                            (Dependent::class.java.genericInterfaces
                                .firstOrNull {
                                    it is ParameterizedType && it.rawType == List::class.java
                                } as? ParameterizedType)
                                ?.actualTypeArguments
                                ?.firstOrNull() as? Class<*>
                        else -> throw IllegalArgumentException("Data is an array, not a type")
                    }

                    val list = data.toList(cls?.kotlin)

                    if (Dependent::class.java.isArray) {
                        Dependent::class.java.componentType.let {
                            java.lang.reflect.Array.newInstance(it, list.size)
                        }.also {
                            list.forEachIndexed { index, any ->
                                java.lang.reflect.Array.set(it, index, any)
                            }
                        } as Dependent
                    } else list as Dependent
                }
                is JSONObject -> {
                    // isData is true for Dependent, so the unwrapped object goes to toDataClass.
                    if (Dependent::class.isData) data.toDataClass(Dependent::class)
                    else Dependent::class.java
                        .getConstructor(JSONObject::class.java)
                        .newInstance(d)
                }
                else -> throw IllegalArgumentException("A return result of type array or ")
            }
        }
    }
}
