// Stand-in for the Flutter embedding (a host program, not rebuilt here): the binary format that Dart's standard
// codec shares, for the values this app's messages carry. A value is a type byte and then its data, in the
// platform's byte order: 0 null, 1 true, 2 false, 3 a 32-bit int, 4 a 64-bit int, 6 a double (after zero bytes
// that bring it to a multiple of 8 from the message's first byte), 7 a UTF-8 string, 8 bytes, 12 a list,
// 13 a map. A count (of bytes, items or entries) is one byte up to 253; above, the byte 254 and two bytes, or
// 255 and four bytes. A subclass carries its own types under type bytes from 128 up.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    @Nullable
    public ByteBuffer encodeMessage(@Nullable Object message) {
        if (message == null) {
            return null;
        }
        Output out = new Output();
        writeValue(out, message);
        return out.toBuffer();
    }

    @Override
    @Nullable
    public Object decodeMessage(@Nullable ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.nativeOrder());
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Bytes left over after the message's value");
        }
        return value;
    }

    /** Writes a value's type byte and data. A subclass writes its own types and hands the others to this. */
    protected void writeValue(@NonNull ByteArrayOutputStream out, @Nullable Object value) {
        if (value == null) {
            out.write(0);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer) {
            out.write(3);
            putNumber(out, (Integer) value, 4);
        } else if (value instanceof Long) {
            out.write(4);
            putNumber(out, (Long) value, 8);
        } else if (value instanceof Double) {
            out.write(6);
            while (out.size() % 8 != 0) {
                out.write(0);
            }
            putNumber(out, Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof String) {
            out.write(7);
            putBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(8);
            putBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            out.write(12);
            putCount(out, ((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.write(13);
            putCount(out, ((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("No type byte for a " + value.getClass().getName());
        }
    }

    /** Writes the low width bytes of n (2, 4 or 8) in the platform's byte order. */
    private static void putNumber(ByteArrayOutputStream out, long n, int width) {
        ByteBuffer bytes = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        if (width == 2) {
            bytes.putShort((short) n);
        } else if (width == 4) {
            bytes.putInt((int) n);
        } else {
            bytes.putLong(n);
        }
        out.write(bytes.array(), 0, width);
    }

    private static void putCount(ByteArrayOutputStream out, int count) {
        if (count < 254) {
            out.write(count);
        } else if (count <= 0xffff) {
            out.write(254);
            putNumber(out, count, 2);
        } else {
            out.write(255);
            putNumber(out, count, 4);
        }
    }

    private static void putBytes(ByteArrayOutputStream out, byte[] bytes) {
        putCount(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** Reads a value's type byte, then its data. */
    @Nullable
    protected final Object readValue(@NonNull ByteBuffer in) {
        if (!in.hasRemaining()) {
            throw new IllegalArgumentException("The message ends where a value should start");
        }
        return readValueOfType(in.get(), in);
    }

    /** Reads the data of a value whose type byte is read. A subclass reads its own types and hands the others to this. */
    @Nullable
    protected Object readValueOfType(byte type, @NonNull ByteBuffer in) {
        switch (type) {
            case 0:
                return null;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return in.getInt();
            case 4:
                return in.getLong();
            case 6:
                in.position((in.position() + 7) / 8 * 8);
                return in.getDouble();
            case 7:
                return new String(takeBytes(in), StandardCharsets.UTF_8);
            case 8:
                return takeBytes(in);
            case 12: {
                int count = takeCount(in);
                List<Object> list = new ArrayList<>(count);
                while (list.size() < count) {
                    list.add(readValue(in));
                }
                return list;
            }
            case 13: {
                int count = takeCount(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < count; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Unknown type byte " + type);
        }
    }

    private static int takeCount(ByteBuffer in) {
        int first = in.get() & 0xff;
        return first < 254 ? first : first == 254 ? in.getShort() & 0xffff : in.getInt();
    }

    private static byte[] takeBytes(ByteBuffer in) {
        byte[] bytes = new byte[takeCount(in)];
        in.get(bytes);
        return bytes;
    }

    /** The bytes written so far, handed out as a direct buffer whose position is at their end. */
    static final class Output extends ByteArrayOutputStream {
        ByteBuffer toBuffer() {
            return ByteBuffer.allocateDirect(count).put(buf, 0, count);
        }
    }
}
