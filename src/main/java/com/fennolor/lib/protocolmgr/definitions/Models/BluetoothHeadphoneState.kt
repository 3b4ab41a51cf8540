package com.fennolor.lib.protocolmgr.definitions.Models

/**
 * Where a Bluetooth headphone on the speaker's output stands.
 */
enum class BluetoothHeadphoneState {
    initialising,
    inquiring,
    connecting,
    connected
}
