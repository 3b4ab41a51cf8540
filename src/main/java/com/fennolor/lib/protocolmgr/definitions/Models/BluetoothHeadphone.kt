/*
 * Models one headphone with its address, name, state, battery and volume, and turns the address
 * into raw bytes.
 */
package com.fennolor.lib.protocolmgr.definitions.Models

data class BluetoothHeadphone (
    val bluetoothAddress: String,
    var deviceName: String,
)
{
    var state: BluetoothHeadphoneState = BluetoothHeadphoneState.initialising
    var batteryLevel: Int = 0
    var volume: Int = 0
    fun getAddressBytes(): ByteArray
    {
        val split = bluetoothAddress.split(":")
        var buf = byteArrayOf()
        // Groups 2 to 5 come first, then groups 0 and 1: AA:BB:CC:DD:EE:FF gives CC DD EE FF AA
        // BB.
        for (s in listOf<String>(split.get(2), split.get(3), split.get(4), split.get(5), split.get(0), split.get(1)))
        {
            val hi = Character.digit(s[0], 16) shl 4
            val lo = Character.digit(s[1], 16)
            buf += (hi + lo).toByte()
        }
        return buf
    }
}
