package com.dorlera.badge.bluetooth

import android.os.ParcelUuid
import java.util.UUID

object Profile {
    const val idKapsch = 0x0388 // company identifier

    val uuidService: UUID = makeUUID("1623")
    val uuidWrite: UUID = makeUUID("1624")   // badge is written to using this
    val uuidRead: UUID = makeUUID("1625")    // notifications from the badge are read from this
    val uuidServiceParcel: ParcelUuid = ParcelUuid(uuidService)
    /**
     * This is the standard Client Characteristic Configuration descriptor; it is written to enable
     * notifications on uuidRead.
     */
    var uuidClient: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") // Client TX config request

    /**
     * Only the first group varies. For example, "1623" gives D16F1623-D53B-….
     */
    private fun makeUUID(shortId: String): UUID {
        return UUID.fromString("D16F$shortId-D53B-3ED4-3991-A3F699C7B0AE")
    }
}
