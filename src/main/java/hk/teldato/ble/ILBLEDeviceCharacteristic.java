/*
 * Copies the value, permissions and UUID out of either the Samsung SDK or the platform GATT
 * characteristic into one type that is handed to ILBLECallback, and makes it Parcelable. Only the
 * permission and UUID go through a parcel, so a copy rebuilt from a parcel has a null value.
 */
package hk.teldato.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;

import java.util.UUID;

public class ILBLEDeviceCharacteristic implements Parcelable {

    public UUID uuid;
    public byte[] value;
    public int permission;

    ILBLEDeviceCharacteristic(){}

    public ILBLEDeviceCharacteristic(BluetoothGattCharacteristic characteristic){
        value = characteristic.getValue();
        permission = characteristic.getPermissions();
        uuid = characteristic.getUuid();
    }

    public ILBLEDeviceCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic){
        value = characteristic.getValue();
        permission = characteristic.getPermissions();
        uuid = characteristic.getUuid();
    }

    public byte[] getValue(){
        return value;
    }

    public UUID getUuid(){
        return uuid;
    }

    //region parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: the permission int first, then the UUID
        // through writeValue.
        dest.writeInt(permission);
        dest.writeValue(uuid);
    }

    protected ILBLEDeviceCharacteristic(Parcel in) {
        permission = in.readInt();
        // UUID is Serializable, so readValue can restore it, using the class loader that loaded
        // UUID.
        uuid = (UUID) in.readValue(UUID.class.getClassLoader());
    }

    public static final Parcelable.Creator<ILBLEDeviceCharacteristic> CREATOR = new Parcelable.Creator<ILBLEDeviceCharacteristic>() {
        @Override
        public ILBLEDeviceCharacteristic createFromParcel(Parcel in) {
            return new ILBLEDeviceCharacteristic(in);
        }

        @Override
        public ILBLEDeviceCharacteristic[] newArray(int size) {
            return new ILBLEDeviceCharacteristic[size];
        }
    };
    //endregion
}
