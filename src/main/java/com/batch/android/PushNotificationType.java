package com.batch.android;

import java.util.EnumSet;

/**
 * Kinds of notification behaviour, stored together as a bitmask.
 */
public enum PushNotificationType {
    NONE(0),
    ALERT(1),
    SOUND(1 << 1),
    VIBRATE(1 << 2),
    LIGHTS(1 << 3);

    private final int value;

    PushNotificationType(int value) {
        this.value = value;
    }

    /** The types whose bits are set in value; NONE when none is. */
    public static EnumSet<PushNotificationType> fromValue(int value) {
        // Bits combine, so 5 gives ALERT and VIBRATE. NONE's 0 never matches in the loop and is
        // added only when nothing else is. Bits above LIGHTS are ignored.
        EnumSet<PushNotificationType> types = EnumSet.noneOf(PushNotificationType.class);
        for (PushNotificationType type : values()) {
            if ((value & type.value) != 0) {
                types.add(type);
            }
        }
        if (types.isEmpty()) {
            types.add(NONE);
        }
        return types;
    }
}
