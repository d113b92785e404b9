/*
 * Stand-in for the device's equalizer band level range, which Robolectric's ShadowEqualizer
 * leaves at [0, 0]: the range of a common device, -1500 to 1500 mB. Everything else stays with
 * Robolectric's own ShadowEqualizer.
 */
package com.raltetix.android.subwooferbass;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizerShadow extends ShadowEqualizer {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)))) {
            // Packs the fixed minimum, then the maximum, as two native-order shorts, the layout
            // Equalizer.getBandLevelRange reads back.
            byte[] range = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).array();
            return Optional.of(ByteBuffer.wrap(range));
        }
        return super.getDefaultParameter(parameter);
    }
}
