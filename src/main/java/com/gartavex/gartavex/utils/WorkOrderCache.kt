/*
 * Remembers which work orders were active at the last check, so that whatsNew can report the ones
 * that became active since. The list is kept in memory and in a cache-directory file holding an
 * int count, then an int id and a boolean flag per record. whatsNew loads the file only on its
 * first use, and every call replaces both copies through saveCache.
 */
package com.gartavex.gartavex.utils

import com.gartavex.gartavex.MainApplication
import com.gartavex.gartavex.data.workorder.WorkOrderSearch
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object WorkOrderCache {
  private data class Record(val workOrderID: Int, val active: Boolean)

  private var savedWorkOrders: Array<Record>? = null
  /**
   * Null when no application context is available; loading then yields nothing and saving updates
   * only memory.
   */
  private val cacheFile: File?
    get() {
      val cacheDir = MainApplication.getContext()?.cacheDir
      return if (cacheDir != null) {
        File(cacheDir, "main_workorders.data")
      } else {
        null
      }
    }

  private fun loadCache(): Array<Record> {
    val cacheFile = cacheFile
    if (cacheFile != null) {
      val records = mutableListOf<Record>()
      runCatching {
        DataInputStream(FileInputStream(cacheFile)).use { stream ->
          val count = stream.readInt()
          repeat(count) {
            val id = stream.readInt()
            val active = stream.readBoolean()
            records.add(Record(id, active))
          }
        }
        // Reached only if the whole file was read; any read failure skips it, returns an empty
        // array and discards partly read records.
        return records.toTypedArray()
      }
    }
    return emptyArray()
  }

  @JvmStatic
  fun saveCache(list: List<WorkOrderSearch>) {
    val cacheFile = cacheFile
    if (cacheFile != null) {
      runCatching {
        DataOutputStream(FileOutputStream(cacheFile)).use { stream ->
          stream.writeInt(list.size)
          for (item in list) {
            stream.writeInt(item.id)
            stream.writeBoolean(item.isActive)
          }
        }
      }
    }

    savedWorkOrders = Array(list.size) { i ->
      val item = list[i]
      Record(item.id, item.isActive)
    }
  }

  /**
   * Returns active workorders that were not active in the cache (other than [current]) and sets
   * the cache to the new ones
   */
  @JvmStatic
  fun whatsNew(current: Int, list: List<WorkOrderSearch>): Array<WorkOrderSearch> {
    if (savedWorkOrders == null) {
      savedWorkOrders = loadCache()
      // A missing, unreadable or zero-record file makes the current list the baseline, so nothing
      // is reported on that call.
      if (savedWorkOrders!!.isEmpty()) {
        saveCache(list)
        return emptyArray()
      }
    }

    val activeIds = HashSet<Int>()
    savedWorkOrders?.forEach { if (it.active) activeIds.add(it.workOrderID) }

    val whatsNew = HashSet<WorkOrderSearch>()
    for (item in list) {
      // Example: saved active ids {1, 2}, list active ids {2, 3, 4} and current 4 give [3].
      if (item.isActive && !activeIds.contains(item.id) && item.id != current) {
        whatsNew.add(item)
      }
    }

    saveCache(list)
    return whatsNew.toTypedArray()
  }
}
