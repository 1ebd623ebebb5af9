/*
 * Saves one work order ID as a pair of ints in a file under the app's files directory: a format
 * version first, then the ID. Reads fall back to 0 when the app context is missing, the file is
 * absent or unreadable, or the stored version differs. The getter, setter and clearWorkOrderID all
 * lock on the instance, and shared is the instance callers use.
 */
package com.gartavex.gartavex.network

import com.gartavex.gartavex.MainApplication
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class WorkOrderIDStore {
    private val version = 1
    var savedWorkOrderID: Int
        @Synchronized get()  {
            val f = tokenFile() ?: return 0
            return runCatching {
                DataInputStream(FileInputStream(f)).use {
                    var ver = it.readInt()
                    // A file written with another version is treated like no saved ID, so the
                    // getter returns 0.
                    if (ver != version) return 0
                    ver = it.readInt()
                    ver
                }
            }.getOrDefault(0)
        }
        /**
         * If there is no context, the write is skipped without any error.
         */
        @Synchronized set(woID) {
            val f = tokenFile()
            f?.run {
                DataOutputStream(FileOutputStream(this)).use {
                    it.writeInt(version)
                    it.writeInt(woID)
                    }
                }
        }

    @Synchronized
    fun clearWorkOrderID() {
        val f = tokenFile()
        // Deleting the file means the next read finds no file and returns 0.
        f?.run { this.delete() }
    }

    companion object {
        @JvmField
        val shared = WorkOrderIDStore()

        private fun tokenFile() : File? {
            MainApplication.getContext()?.run {
                return filesDir?.run { File(this, "tokenfile.data") }
            }
            return null
        }
    }
}
