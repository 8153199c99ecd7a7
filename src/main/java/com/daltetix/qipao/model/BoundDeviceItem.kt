/*
 * Immutable bound-device record; strings default to empty and isCurrentDevice to false, so no
 * argument is required.
 */
package com.daltetix.qipao.model

data class BoundDeviceItem(
    val deviceHashMasked: String = "",
    val deviceHash: String = "",
    val brand: String = "",
    val model: String = "",
    val boundAt: String = "",
    val lastSeenAt: String = "",
    val isCurrentDevice: Boolean = false
)
