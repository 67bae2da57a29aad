package com.dravanex.scale.decoder.ble.va;

import java.util.UUID;

/**
 * Reads the frames a VA scale notifies.
 */
public interface VADecoder {
    void decode(UUID uuid, byte[] data);
}
