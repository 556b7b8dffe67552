/*
 * Orders RemovedDevice entries by ascending deviceId, using compareValues on the two ids.
 */
package com.solvevel.shared.state

import com.solvevel.shared.crypto.RemovedDevice

private class RemovedDeviceIdComparator : Comparator<RemovedDevice> {
    override fun compare(a: RemovedDevice, b: RemovedDevice): Int =
        compareValues(a.deviceId, b.deviceId)
}
