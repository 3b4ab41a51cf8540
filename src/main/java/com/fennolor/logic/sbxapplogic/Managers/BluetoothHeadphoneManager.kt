/*
 * Keeps process-wide headphone state in a companion object: paired and discovered headphones keyed
 * by address, the overall connection state, the current address, and the scan and pairing flags.
 * Callers push events through updateConnectionState, onConnectionStateChanged and the update
 * methods, and read results back by index or as list copies, while one listener receives
 * callbacks. A paired device whose connection state changes moves to the front, and index lookups
 * follow that order.
 */
package com.fennolor.logic.sbxapplogic.Managers

import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphone
import com.fennolor.lib.protocolmgr.definitions.Models.BluetoothHeadphoneState
import com.fennolor.logic.sbxapplogic.Log
import java.util.Collections
import kotlin.properties.Delegates

class BluetoothHeadphoneManager private constructor(){
    interface BluetoothHeadphoneListener {
        fun onPairedCountChanged()
        fun onStateChanged(state: BluetoothHeadphoneState)
        fun onConnected()
        fun onDisconnected()
    }
    companion object
    {
        val TAG = "BluetoothHeadphoneManager"
        // Holds at most one listener; setting another replaces it, and null stops callbacks.
        private var listener: BluetoothHeadphoneListener? = null
        var state:BluetoothHeadphoneState = BluetoothHeadphoneState.initialising
        var currentHeadphoneAddress: String = ""
        // The insertion order of these maps is the order that index lookups and lists return.
        val pairedHeadphones: LinkedHashMap<String, BluetoothHeadphone> = LinkedHashMap()
        val discoveredHeadphones: LinkedHashMap<String, BluetoothHeadphone> = LinkedHashMap()
        var isScanning: Boolean = false
        var pairingInProgress: Boolean = false

        // The handler runs on every assignment, even an unchanged value, and clears isScanning
        // before notifying the listener.
        var numberOfBluetoothHeadphonePaired: Int by Delegates.observable(0) { _, _, _ ->
            isScanning = false
            listener?.onPairedCountChanged() }

        fun setHeadphoneListener(listener: BluetoothHeadphoneListener?)
        {
            this.listener = listener
        }

        // The listener is told before state is overwritten, so the connecting check compares
        // against the previous state. From connecting, a disconnected status fires onStateChanged
        // then onDisconnected, while connected fires onConnected instead.
        fun updateConnectionState(status: BluetoothHeadphoneState, currentHeadphoneAddress: String)
        {
            listener?.onStateChanged(status)
            if (state == BluetoothHeadphoneState.connecting && status != BluetoothHeadphoneState.connected)
            {
                listener?.onDisconnected()
            }
            if (status == BluetoothHeadphoneState.connected)
            {
                Log.debug(TAG, "trigger listener onConnected")
                listener?.onConnected()
            }
            state = status
            // resets the headphone that was current before this update
            resetHeadphoneState(this.currentHeadphoneAddress)
            // The parameter shadows the field, hence the this. qualifier; assigning only after the
            // reset lets the reset see the previous address.
            this.currentHeadphoneAddress = currentHeadphoneAddress
        }

        private fun resetHeadphoneState(address : String)
        {
            val previousHeadphone = pairedHeadphones.get(address)
            previousHeadphone?.let {
                // This reads the field, which still holds the old address; an empty or unpaired
                // address resets nothing.
                if (currentHeadphoneAddress.equals("",true) == false) {
                    previousHeadphone.state = BluetoothHeadphoneState.initialising
                    Log.debug(TAG, "connection state has been changed for ${previousHeadphone.bluetoothAddress} to state ${previousHeadphone.state}")
                }
            }
        }

        // moves the given address to the front of the paired headphones, keeping the others
        private fun retainOnlyAddress(address : String)
        {
            // retainAll on the live key view strips every other entry, then putAll re-adds them
            // after it, because re-putting an existing key keeps its position. A,B,C with B
            // becomes B,A,C, and an unknown address leaves the order as it was.
            val backup = LinkedHashMap(pairedHeadphones)
            val pairedAddresses = pairedHeadphones.keys
            pairedAddresses.retainAll(Collections.singleton(address))
            pairedHeadphones.putAll(backup)
        }

        // A known address keeps its object and takes only the new name; an unknown one is appended
        // as given.
        fun updatePairedHeadphone(address: String, bluetoothHeadphone: BluetoothHeadphone)
        {
            val device = pairedHeadphones.get(address)
            if (device != null) {
                device.deviceName = bluetoothHeadphone.deviceName
            } else {
                Log.debug(TAG, "device not found for connection state change, new device is being created")
                pairedHeadphones.put(address, bluetoothHeadphone)
            }
        }

        fun updateDiscoveredHeadphone(address: String, bluetoothHeadphone: BluetoothHeadphone)
        {
            val device = discoveredHeadphones.get(address)
            if (device != null) {
                device.deviceName = bluetoothHeadphone.deviceName
            } else {
                Log.debug(TAG, "device not found for connection state change, new device is being created")
                discoveredHeadphones.put(address, bluetoothHeadphone)
            }
        }

        // Unknown addresses are added only when connected, and other states for them are dropped.
        // Neither the overall state nor the listener is touched here.
        fun onConnectionStateChanged(address: String, name: String, state: BluetoothHeadphoneState)
        {
            val device = pairedHeadphones.get(address)
            if (device != null) {
                device.state = state
                if(name != "") device.deviceName = name
                retainOnlyAddress(address)
                Log.debug(TAG, "connection state has been changed for ${device.bluetoothAddress} to state ${device.state}")
            } else {
                if (state == BluetoothHeadphoneState.connected) {
                    Log.debug(TAG, "device not found for connection state change, new device is being created")
                    val device = BluetoothHeadphone(
                        address,
                        name
                    )
                    device.state = state
                    pairedHeadphones.put(address, device)
                    retainOnlyAddress(address)
                }
            }
        }

        // Copies the values on each call; an index outside the list throws
        // IndexOutOfBoundsException.
        fun getPairedHeadphoneAt(index : Int): BluetoothHeadphone{
            val asList = ArrayList(pairedHeadphones.values)
            return asList.get(index)
        }
        fun getDiscoveredHeadphoneAt(index : Int): BluetoothHeadphone{
            val asList = ArrayList(discoveredHeadphones.values)
            return asList.get(index)
        }
        // Returns a new list each time, so changing it leaves the map alone, though the headphone
        // objects are shared.
        fun getPairedHeadphoneList(): ArrayList<BluetoothHeadphone> {
            return ArrayList(pairedHeadphones.values)
        }
        fun getDiscoveredHeadphoneList(): ArrayList<BluetoothHeadphone> {
            return ArrayList(discoveredHeadphones.values)
        }

        fun removePairedHeadphone(address: String){
            pairedHeadphones.remove(address)
        }
        fun clearPairedHeadphones(){
            pairedHeadphones.clear()
        }

        fun clearDiscoveredHeadphones(){
            discoveredHeadphones.clear()
        }
    }
}
