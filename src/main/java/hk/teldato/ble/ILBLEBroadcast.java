/*
 * Parses raw BLE advertisement bytes as a run of length-type-value elements and keeps the value of
 * the manufacturer-specific element (type 255) as boxed bytes. A length byte counts the type byte
 * plus the data bytes, so the parser collects length minus one data bytes before it closes an
 * element.
 */
package hk.teldato.ble;

import android.util.Log;

import java.util.ArrayList;

public class ILBLEBroadcast {

    private static final String TAG = "ILBLEBroadcast";

    public static final int TYPE_MANUFACTURER_DATA = 255;

    /**
     * Stays null when no manufacturer element completes; if several appear, the last one wins.
     */
    public Byte[] manufacturerData;

    public ILBLEBroadcast(byte[] advertisementData){
        int dataLength = -1;
        byte dataType = 0;
        ArrayList<Byte> data = new ArrayList<>();

        for(int i = 0; i < advertisementData.length; i++){
            if (dataLength < 0){ //set up dataLength
                dataLength = advertisementData[i];
            }else if (dataType == 0){ //set up dataType
                dataType = advertisementData[i];
                if (dataLength == 1){ //a type with no data bytes: the element ends here
                    dataLength = -1;
                    dataType = 0;
                }
            }else{
                data.add(advertisementData[i]);

                if (data.size() == dataLength - 1){ //number of bytes included in TLV is equal to that specified by Length
                    // The mask reads the type as unsigned, so a type byte of 0xFF gives 255 rather
                    // than -1 and matches the case.
                    switch(dataType & 0x000000FF){
                        case TYPE_MANUFACTURER_DATA:
                            manufacturerData = new Byte[data.size()];
                            data.toArray(manufacturerData);
                            break;
                        default:
                            break;
                    }

                    dataLength = -1;
                    dataType = 0;
                    data.clear();
                }
            }
        }
        Log.d(TAG, "broadcast data created");
    }
}
