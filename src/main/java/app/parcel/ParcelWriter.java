/*
 * Writes values into a Parcel as tagged fields keyed by an integer field id. Fixed-size values get
 * one tag int whose upper 16 bits hold the byte size, followed by the value. Variable-size values
 * get a marker int and a length placeholder from writeHeader, then the payload, then writeLength
 * back-patches the placeholder with the payload size. beginHeader and finishHeader wrap a whole
 * object the same way and must be paired through the returned offset, with all field writes in
 * between.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {

    public static int beginHeader(Parcel parcel) {
        // Passes the fixed id 20293 as the field; the returned offset must later be handed to
        // finishHeader.
        return writeHeader(parcel, 20293);
    }

    public static void finishHeader(Parcel parcel, int header) {
        writeLength(parcel, header);
    }

    public static void writeBoolean(Parcel parcel, int field, boolean value) {
        // Stored as a 4-byte int, 1 or 0, so the tag size is 4; field 3 gives the tag 0x00040003.
        writeTag(parcel, field, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int field, Bundle b, boolean writeNull) {
        // With writeNull false a null value writes nothing. With it true a size-0 tag marks the
        // field as present but null, and every nullable writer here follows this rule.
        if(b == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        int header = writeHeader(parcel, field);
        parcel.writeBundle(b);
        writeLength(parcel, header);
    }

    public static void writeBinder(Parcel parcel, int field, IBinder binder, boolean writeNull) {
        if(binder == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        int header = writeHeader(parcel, field);
        parcel.writeStrongBinder(binder);
        writeLength(parcel, header);
    }

    public static void writeInt(Parcel parcel, int field, int value) {
        writeTag(parcel, field, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int field, int[] value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        int header = writeHeader(parcel, field);
        parcel.writeIntArray(value);
        writeLength(parcel, header);
    }

    public static void writeLong(Parcel parcel, int field, long value) {
        // Size 8 in the tag matches the 8-byte long.
        writeTag(parcel, field, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int field, Long value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        // Unboxes the Long, so a non-null value is written exactly as writeLong writes it.
        writeTag(parcel, field, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int field, Parcelable parcelable, int flags, boolean writeNull) {
        if(parcelable == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        int header = writeHeader(parcel, field);
        // Flags go straight to the Parcelable's own writeToParcel.
        parcelable.writeToParcel(parcel, flags);
        writeLength(parcel, header);
    }

    public static void writeString(Parcel parcel, int field, String value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        int header = writeHeader(parcel, field);
        parcel.writeString(value);
        writeLength(parcel, header);
    }

    public static void writeStringList(Parcel parcel, int field, List<String> value, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        int header = writeHeader(parcel, field);
        parcel.writeStringList(value);
        writeLength(parcel, header);
    }

    public static <T extends Parcelable> void writeParcelableArray(final Parcel parcel,
            final int field,
            final T[] value,
            final int parcelableFlags,
            final boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        // Payload layout: the element count, then for each element either 0 for null or a
        // size-prefixed nested write.
        final int header = writeHeader(parcel, field);
        final int len = value.length;
        parcel.writeInt(len);
        for(int i=0; i<len; i++) {
            final T parcelable = value[i];
            if(parcelable == null) {
                parcel.writeInt(0);
            }
            else {
                writeNestedParcelable(parcel, parcelable, parcelableFlags);
            }
        }
        writeLength(parcel, header);
    }

    public static <T extends Parcelable> void writeParcelableList(final Parcel parcel,
            final int field,
            final List<T> value,
            final boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                writeTag(parcel, field, 0);
            }
            return;
        }
        final int header = writeHeader(parcel, field);
        final int len = value.size();
        parcel.writeInt(len);
        for(int i=0; i<len; i++) {
            final T parcelable = value.get(i);
            if(parcelable == null) {
                parcel.writeInt(0);
            }
            else {
                // Nested writes here always get flags 0, unlike writeParcelableArray.
                writeNestedParcelable(parcel, parcelable, 0);
            }
        }
        writeLength(parcel, header);
    }

    ///
    /// Private helpers
    ///

    private static int writeHeader(final Parcel parcel, final int field) {
        // field is ORed into the low half, so ids above 0xffff would spill into the marker bits.
        parcel.writeInt(0xffff0000 | field);/* header marker / field id */
        parcel.writeInt(0);                 /* length placeholder, filled in by writeLength */
        return parcel.dataPosition();       /* length offset */
    }

    private static void writeLength(final Parcel parcel, final int lengthOffset) {
        // Example: a header at offset 0 writes ints at 0 and 4 and returns 8; if the payload ends
        // at 20, this seeks to 4, writes 12, then restores 20 so later writes append.
        final int finalOffset = parcel.dataPosition();
        parcel.setDataPosition(lengthOffset - 4);
        parcel.writeInt(finalOffset - lengthOffset);
        parcel.setDataPosition(finalOffset);
    }

    private static void writeTag(final Parcel parcel, final int field, final int type) {
        // Packs the size into the upper 16 bits and the field id into the lower, so a field id
        // above 0xffff would overlap the size.
        parcel.writeInt(field | (type << 16));
    }

    private static <T extends Parcelable> void writeNestedParcelable(final Parcel parcel, final T value, final int parcelableFlags) {
        // Same back-patching as writeLength, but the stored size excludes the 4-byte size int
        // itself. A nested object writing 24 bytes therefore gets 24, while callers write a bare 0
        // for null elements.
        final int offset1 = parcel.dataPosition();
        parcel.writeInt(1); /* placeholder, overwritten with the nested size */
        final int offset2 = parcel.dataPosition();
        value.writeToParcel(parcel, parcelableFlags);
        final int offset3 = parcel.dataPosition();
        parcel.setDataPosition(offset1);
        parcel.writeInt(offset3 - offset2);
        parcel.setDataPosition(offset3);
    }
}
