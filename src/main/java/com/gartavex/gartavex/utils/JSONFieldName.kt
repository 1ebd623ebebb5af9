/*
 * Gives the JSON key that toDataClass reads for a property, replacing the snakified name (userId
 * becomes user_id).
 */
package com.gartavex.gartavex.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JSONFieldName(val name: String)
