package hk.teldato.ble;

/**
 * Each method reports one BLE event for the device with the given address; status values are ints
 * that are not interpreted here.
 */
public interface ILBLECallback {

    /**
     * BLE device is scanned
     *
     * @param address  Device scanned address
     * @param rssi     RSSI of device scanned
     * @param scanData advertisement of device scanned
     */
    void onDeviceScanned(String address, int rssi, byte[] scanData);

    /**
     * BLE device is connected
     *
     * @param address Device connected address
     * @param status  status of the device connection
     */
    void onDeviceConnected(String address, int status);

    /**
     * BLE device is disconnected
     *
     * @param address Device disconnected address
     * @param status  status of the device disconnection
     */
    void onDeviceDisconnected(String address, int status);

    /**
     * BLE service is discovered
     *
     * @param address Device address which service is discovered.
     * @param status  status of the service discovery
     */
    void onServiceDiscovered(String address, int status);

    /**
     * BLE device's characteristic is read
     *
     * @param address Device address which characteristic is read.
     * @param chara   read characteristic
     * @param status  status of the read
     */
    void onCharacteristicRead(String address, ILBLEDeviceCharacteristic chara, int status);

    /**
     * BLE device's characteristic is wrote
     *
     * @param address Device address which characteristic is wrote.
     * @param chara   wrote characteristic
     * @param status  status of the write
     */
    void onCharacteristicWrite(String address, ILBLEDeviceCharacteristic chara, int status);

    /**
     * BLE device's descriptor is read.
     *
     * @param address Device address which descriptor is read.
     */
    void onDescriptorRead(String address);

    /**
     * BLE device's descriptor is wrote.
     *
     * @param address Device address which descriptor is wrote.
     */
    void onDescriptorWrite(String address);

    /**
     * BLE device's characteristic is on notify state.
     *
     * @param address Device address which characteristic is on notify state.
     * @param chara   on notified characteristic
     */
    void onNotify(String address, ILBLEDeviceCharacteristic chara);

    /**
     * called when reliable write is completed.
     *
     * @param address Device address
     */
    void onReliableWriteCompleted(String address);

    /**
     * callback indicating the RSSI has been read.
     *
     * @param address Device address
     * @param rssi    Rssi of the device read
     */
    void onReadRemoteRssi(String address, int rssi);

    /**
     * Implements every method as a no-op, so it can stand in wherever a callback is required but
     * events should be dropped. A method added to the interface also needs an empty body here, or
     * this class stops compiling.
     */
    class Null implements ILBLECallback {

        @Override
        public void onDeviceScanned(String address, int rssi, byte[] scanData) {

        }

        @Override
        public void onDeviceConnected(String address, int status) {

        }

        @Override
        public void onDeviceDisconnected(String address, int status) {

        }

        @Override
        public void onServiceDiscovered(String address, int status) {

        }

        @Override
        public void onCharacteristicRead(String address, ILBLEDeviceCharacteristic chara, int status) {

        }

        @Override
        public void onCharacteristicWrite(String address, ILBLEDeviceCharacteristic chara, int status) {

        }

        @Override
        public void onDescriptorRead(String address) {

        }

        @Override
        public void onDescriptorWrite(String address) {

        }

        @Override
        public void onNotify(String address, ILBLEDeviceCharacteristic chara) {

        }

        @Override
        public void onReliableWriteCompleted(String address) {

        }

        @Override
        public void onReadRemoteRssi(String address, int rssi) {

        }
    }
}
