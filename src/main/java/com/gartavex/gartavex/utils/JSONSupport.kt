package com.gartavex.gartavex.utils

import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.jvmErasure

// Convert a JSONObject into a Kotlin data class instance
inline fun <reified T : Any> JSONObject.toDataClass(): T {
    // Get the Kotlin class reference
    return toDataClass(T::class)
}

/**
 * Turns "first_name" into "firstName"; empty parts from doubled or edge underscores are dropped,
 * so "a__b" gives "aB".
 */
private fun desnakify(input: String): String {
    val result = mutableListOf<String>()
    val parts = input.split('_')
    parts.forEachIndexed { i, part ->
        result += if (i != 0 && part.isNotEmpty())
            part.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        else
            part
    }
    return result.joinToString("")
}

/**
 * Only a lowercase-to-uppercase boundary gets an underscore, so "userID" becomes "user_id" while
 * "URLValue" becomes "urlvalue".
 */
private fun snakify(input: String): String {
    return input
        // insert an underscore before each uppercase letter
        .replace(Regex("([a-z])([A-Z])"), "$1_$2")
        // convert everything to lowercase
        .lowercase()
}

/**
 * T must be an array type; the non-null assertion throws otherwise, and Array.set throws if an
 * element does not fit the component type, including null into a primitive array.
 */
inline fun <reified T : Any> CastToArray(list: List<*>): T {
    val componentType = T::class.java.componentType!!

    // create a new array of type componentType with the given size
    val arr = java.lang.reflect.Array.newInstance(componentType, list.size)

    // fill it
    list.forEachIndexed { i, e ->
        java.lang.reflect.Array.set(arr, i, e)
    }

    @Suppress("UNCHECKED_CAST")
    return arr as T
}

inline fun <reified T: Any>CreateFromJSON(data: JSONObject): T {
    if(T::class.annotations.any { it is GartavexFullResult } ) {
        return data.toDataClass(T::class)
    }

    // Responses wrapping their payload in "data" are unwrapped; anything else is used as is.
    val entry = when  {
        data.opt("data") != null -> data.opt("data")
        else                     -> data
    }

    if(entry is JSONArray) {
        val classType = if (!T::class.java.isArray) {
            if (!List::class.java.isAssignableFrom(T::class.java)) {
                throw IllegalArgumentException("Data is an array, not a type")
            }

            // Element class taken from the List<X> interface that T implements
            val type = T::class.java.genericInterfaces
                .firstOrNull { it is java.lang.reflect.ParameterizedType && it.rawType == List::class.java } as? java.lang.reflect.ParameterizedType
            // Only a direct List<X> supertype with a plain class argument yields an element class;
            // otherwise elements are converted with no target type.
            type?.actualTypeArguments?.firstOrNull() as? Class<*>
        } else {
            T::class.java.componentType
        }

        val list  = entry.toList(classType?.kotlin)

        return if(T::class.java.isArray) {
            CastToArray<T>(list)
        } else {
            list as T
        }
    }
    else if(entry is JSONObject) {
        if(!T::class.isData) {
            // Non-data classes are built through their constructor(JSONObject)
            val ctor = T::class.java.getConstructor(JSONObject::class.java)
            // The whole response is passed here, not the unwrapped entry, so such constructors see
            // the "data" wrapper.
            return ctor.newInstance(data)
        }

        return entry.toDataClass(T::class)
    } else {
        throw IllegalArgumentException("A return result of type array or ")
    }
}

fun <T : Any> JSONObject.toDataClass(dataClass: KClass<T>): T {
    // Print each property with its JSON field name
    dataClass.memberProperties.forEach { property ->
        val descriptor = property.annotations.filterIsInstance<JSONFieldName>().firstOrNull()
        val name = property.name
        println("$name: ${descriptor?.name}")
    }

    // Obtain the primary constructor; if missing, use the first available constructor
    val constructor = dataClass.primaryConstructor
        ?: dataClass.constructors.first()
    // Retrieve constructor parameters (names and types)
    val params = constructor.parameters

    val props = dataClass.memberProperties
    val propsByName = props.associateBy( { it.name }, {it} )

    // Build a map of constructor argument values; absent optional or nullable parameters are left out
    val args = params.mapNotNull { param ->
        // find the matching member‐property by that name
        val prop = propsByName[param.name]
        val description = prop?.annotations?.filterIsInstance<JSONFieldName>()?.firstOrNull()
        // An explicit JSONFieldName wins; otherwise the parameter name is snakified, so
        // "createdAt" is looked up as "created_at".
        val key  = description?.name ?: param.name?.let { snakify(it) }

        // Absent keys are dropped from the argument map so callBy applies the default value or
        // null; a required parameter with no key throws.
        if(key == null || !this.has(key)) {
            if(param.isOptional || param.type.isMarkedNullable) {
                null
            } else {
                throw IllegalArgumentException("Missing JSON parameter: ${param.name}")
            }
        } else {
            param to if (param.type.withNullability(false).isSubtypeOf(List::class.starProjectedType)) {
                // If the param is a List<…> type, pull it out as a JSONArray and convert it:
                this.optJSONArray(key)?.let { jsonArr ->
                    // find element‐type T in List<T>
                    val elemKClass = param.type.arguments.first().type?.classifier as? KClass<*>
                    jsonArr.toList(elemKClass)
                }
            } else {
                // otherwise just grab the raw JSON value and convert it
                convertValue(this.opt(key), param)
            }
        }
    }.toMap()

    // Create the instance using the constructor and converted arguments
    return constructor.callBy(args)
}

private fun convertValue(value: Any?, param: KParameter): Any? {
    // org.json yields JSONObject.NULL, not null, for explicit JSON nulls, so those reach the else
    // branch unchanged.
    if (value == null) return null
    // Numbers are narrowed from whatever numeric type org.json produced, so a JSON 3.9 given to an
    // Int parameter becomes 3; a value of the wrong kind becomes null.
    return when (param.type.jvmErasure){
        Date::class -> DateTimeUtils.parseISODateTime(value.toString())
        GregorianDate::class -> DateTimeUtils.parseISODate(value.toString())
        Int::class -> (value as? Number)?.toInt()
        Long::class -> (value as? Number)?.toLong()
        Float::class -> (value as? Number)?.toFloat()
        Double::class -> (value as? Number)?.toDouble()
        Boolean::class -> value as? Boolean
        String::class -> value as? String
        else -> if (value is JSONObject && param.type.jvmErasure.isData) value.toDataClass(param.type.jvmErasure) else value
    }
}

fun JSONArray.toList(itemClass: KClass<*>? = null): List<Any?> {
    val result = mutableListOf<Any?>()
    for (i in 0 until this.length()) {
        when (val item = this.get(i)) {
            is JSONObject -> result += if(itemClass == null || itemClass == Map::class) item.toPlainMap() else item.toDataClass(itemClass)
            is JSONArray  -> result.add(item.toList(itemClass))     // recursively convert nested arrays
            // JSON nulls become Kotlin nulls so callers never see the JSONObject.NULL sentinel.
            JSONObject.NULL -> result += null    // handle JSON null values
            else          -> result += item
        }
    }
    return result
}

private fun JSONObject.toPlainMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in keys()) {
        map[key] = when (val v = get(key)) {
            is JSONObject -> v.toPlainMap()
            is JSONArray -> v.toList()
            JSONObject.NULL -> null
            else -> v
        }
    }
    return map
}

inline fun <reified T : Any> JSONObject.array(name: String): List<T>? {
    // Grab it as a raw JSONArray – returns null if the key is missing or not an array
    val array = this.optJSONArray(name) ?: return null
    // Delegate to  extension:
    @Suppress("UNCHECKED_CAST")
    return array.toList(T::class) as List<T>
}

inline fun <reified T : Any> JSONObject.field(name: String): T? {
    val fieldObject = this?.optJSONObject(name) ?: return null

    // Delegate to your extension on JSONObject:
    return fieldObject.toDataClass(T::class)
}

fun JSONObject.string(name: String, defaultValue: String? = null): String? {
    // isNull is true for both a missing key and an explicit JSON null, so either returns the
    // default.
    if(this.isNull(name))
        return defaultValue

    return this.optString(name)
}

fun JSONObject.boolean(name: String, defaultValue: Boolean = false): Boolean {
    // A missing key falls back to the default, which then passes the Boolean check directly.
    val value = this?.opt(name) ?: defaultValue
    if(value is Boolean) {
        return value
    }
    if(value is String) {
        // Matching ignores case, so "TRUE" and "T" both give true; any other string gives the
        // default.
        if (value.equals("true", ignoreCase = true)) return true  // recognize common representations
        if (value.equals("false", ignoreCase = true)) return false // recognize common representations
        if (value.equals("t", ignoreCase = true)) return true  // recognize common representations
        if (value.equals("f", ignoreCase = true)) return false  // recognize common representations
    } else if (value is Number) {
        // Any non-zero number counts as true after truncation to Int, so 0.5 gives false.
        return value.toInt() != 0
    }
    return defaultValue
}

fun JSONObject.date(name: String): Date? {
    // A missing or null field yields null without parsing.
    val dateStr = this.string(name) ?: return null

    return DateTimeUtils.parseISODateTime(dateStr)
}

fun JSONObject.isoDate(name: String): GregorianDate? {
    val dateStr = this.string(name) ?: return null

    return DateTimeUtils.parseISODate(dateStr)
}
