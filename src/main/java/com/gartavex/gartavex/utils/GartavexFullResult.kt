/*
 * Class marker that makes CreateFromJSON map the whole JSON object, ignoring any "data" entry.
 */
package com.gartavex.gartavex.utils

import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.CLASS)
annotation class GartavexFullResult
