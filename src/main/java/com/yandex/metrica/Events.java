/*
 * Two small event helpers: a mutable bit set, starting at value 16, that callers change with
 * addFlag, removeFlag and setFlag, and the enum of event types with their integer codes plus a
 * lookup from a code back to its type.
 */
package com.yandex.metrica;

import android.util.SparseArray;

final class Events {
    static final class BitFlags {
        int flags;

        public BitFlags() {
            this.flags = 16;
        }

        void addFlag(int flag) {
            this.flags |= flag;
        }

        /**
         * Meant for single-bit flags: the XOR runs only when the bit is set, so it clears it. For
         * example, flags 0b10110 with flag 4 becomes 0b10010.
         */
        void removeFlag(int flag) {
            if (hasFlag(flag)) {
                this.flags ^= flag;
            }
        }

        void setFlag(int flag, boolean value) {
            if (value) {
                addFlag(flag);
            } else {
                removeFlag(flag);
            }
        }

        /**
         * True when any bit of the mask is set in flags.
         */
        boolean hasFlag(int flag) {
            return (this.flags & flag) > 0;
        }
    }

    enum EventType {
        EVENT_TYPE_UNDEFINED(-1, "Unrecognized action"),
        EVENT_TYPE_INIT(0, "First initialization event"),
        EVENT_TYPE_REGULAR(1, "Regular event"),
        EVENT_TYPE_ACTIVITY_START(2, "Start of interaction with UI"),
        EVENT_TYPE_ACTIVITY_END(3, "End of interaction with UI"),
        EVENT_TYPE_EXCEPTION_UNHANDLED(4, "Crash of App"),
        EVENT_TYPE_EXCEPTION_USER(5, "Error from developer"),
        EVENT_TYPE_REFERRER(6, "Was found referrer"),
        EVENT_TYPE_ALIVE(7, "App is still alive"),
        /**
         * From here on, codes are multiples of 256 rather than consecutive values.
         */
        EVENT_TYPE_FORCE_PURGE_BUFFER(256, "Forcible buffer clearing"),
        EVENT_TYPE_SESSION_START_MANUALLY(512, "Manual start of session"),
        EVENT_TYPE_NATIVE_CRASH(768, "Native crash of App"),
        EVENT_TYPE_CHECK_UPDATES(1024, "Check updates"),

        EVENT_TYPE_INIT_BACKGROUND(1280, "First initialization event in background mode"),
        EVENT_TYPE_STARTUP(1536, "Sending the startup due to lack of data"),;

        /**
         * Filled in the static block once all constants exist; read by fromCode.
         */
        static final SparseArray<EventType> codeLookup = new SparseArray();

        private final int code;
        private final String description;

        static {
            for (EventType value : values()) {
                codeLookup.put(value.getCode(), value);
            }
        }

        private EventType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        int getCode() {
            return this.code;
        }

        String getDescription() {
            return this.description;
        }

        /**
         * Unknown codes fall back to EVENT_TYPE_UNDEFINED: 768 gives EVENT_TYPE_NATIVE_CRASH,
         * while 8 gives EVENT_TYPE_UNDEFINED.
         */
        public static EventType fromCode(int code) {
            EventType type = codeLookup.get(code);
            return null == type ? EVENT_TYPE_UNDEFINED : type;
        }
    }
}
