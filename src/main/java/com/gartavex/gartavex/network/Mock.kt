/*
 * Each mock-data function throws as soon as it is called, with a message asking to switch the
 * build variant to DEBUG, so none of them returns data.
 */
package com.gartavex.gartavex.network

import com.gartavex.gartavex.data.PageDataRecord
import com.gartavex.gartavex.data.UserProfile
import com.gartavex.gartavex.data.workorder.WorkOrderSearch

fun MockAPIWelcome(): Array<PageDataRecord> {
    throw RuntimeException("Please change variants to DEBUG.")
}

fun MockCurrentUser(): UserProfile {
    throw RuntimeException("Please change variants to DEBUG.")
}

fun MockWorkOrderList(): List<WorkOrderSearch> {
    throw RuntimeException("Please change variants to DEBUG.")
}
