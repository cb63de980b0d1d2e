/*
 * Holds a string key with the last receive and send times and the last bit value. equals and
 * hashCode use only hashMapKey, so two states with the same key, or both null, count as equal
 * whatever their times or bit. This lets them act as set or map entries keyed by that string.
 */
package com.lorvidex.vcom.i2c;

public class I2CState
{
    public String hashMapKey;
    public long   lastActivationTimeRx;
    public long   lastActivationTimeTx;
    public boolean lastBitSetting;

    public I2CState(String key)
    {
        hashMapKey = key;
        lastBitSetting = false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hashMapKey == null) ? 0 : hashMapKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        I2CState other = (I2CState) obj;
        if (hashMapKey == null)
        {
            if (other.hashMapKey != null)
                return false;
        }
        else if (!hashMapKey.equals(other.hashMapKey))
            return false;
        return true;
    }
}
