/*
 * Holds a titled image entry with an optional caption and link, and moves it between processes
 * through Parcel and in from JSON. Parcel writing and reading follow one fixed field order, so the
 * two must change together. JSON input goes through create, which either maps the whole object or
 * first unwraps an optional "data" member.
 */
package com.gartavex.gartavex.data

import android.os.Parcel
import android.os.Parcelable
import com.gartavex.gartavex.utils.GartavexFullResult
import com.gartavex.gartavex.utils.toDataClass
import com.gartavex.gartavex.utils.toList
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.ParameterizedType

/**
 * title and imageUrl are non-null, and caption is the only var, so it can be changed after
 * construction.
 */
data class PageDataRecord(
    @JvmField val title: String,
    @JvmField var caption: String? = null,
    @JvmField val imageUrl: String,
    @JvmField val link: String? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PageDataRecord> {
            // Reads the fields in the order writeToParcel wrote them; the !! on the first and
            // third reads throws NullPointerException if a null string was written there.
            override fun createFromParcel(parcel: Parcel) = PageDataRecord(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<PageDataRecord>(size)
        }

        @JvmStatic
        fun create(d: JSONObject) = if (PageDataRecord::class.annotations.any { it is GartavexFullResult }) {
            d.toDataClass(PageDataRecord::class)
        } else (d.opt("data") ?: d).let { data ->
            when (data) {
                is JSONArray -> {
                    // PageDataRecord is neither an array nor a List, so a JSON array payload ends
                    // in the IllegalArgumentException.
                    val cls = when {
                        PageDataRecord::class.java.isArray ->
                            PageDataRecord::class.java.componentType
                        List::class.java.isAssignableFrom(PageDataRecord::class.java) ->
                            (PageDataRecord::class.java.genericInterfaces
                                .firstOrNull {
                                    it is ParameterizedType && it.rawType == List::class.java
                                } as? ParameterizedType)
                                ?.actualTypeArguments
                                ?.firstOrNull() as? Class<*>
                        else -> throw IllegalArgumentException("Data is an array, not a type")
                    }

                    val list = data.toList(cls?.kotlin)

                    if (PageDataRecord::class.java.isArray) {
                        PageDataRecord::class.java.componentType.let {
                            java.lang.reflect.Array.newInstance(it, list.size)
                        }.also {
                            list.forEachIndexed { index, any ->
                                java.lang.reflect.Array.set(it, index, any)
                            }
                        } as PageDataRecord
                    } else list as PageDataRecord
                }
                is JSONObject -> {
                    // As a data class, PageDataRecord takes the toDataClass branch with the
                    // unwrapped object.
                    if (PageDataRecord::class.isData) data.toDataClass(PageDataRecord::class)
                    else PageDataRecord::class.java
                        .getConstructor(JSONObject::class.java)
                        .newInstance(d)
                }
                else -> throw IllegalArgumentException("A return result of type array or ")
            }
        }
    }

    override fun describeContents(): Int = 0
    /**
     * The order must match createFromParcel: title, caption, imageUrl, link.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeString(title)
        writeString(caption)
        writeString(imageUrl)
        writeString(link)
    }
}
