/*
 * Holds a 128-bit UUID as two signed longs and gives it unsigned ordering, value equality and the
 * dashed hex text form. compareTo and equals both check the most significant half before the least
 * significant one. toString builds the hyphenated 36-character form with HexWriter, then turns the
 * bytes into text with AsciiBytes.
 */
package app.uuid

import app.util.AsciiBytes
import app.credential.HexWriter
import java.io.Serializable

public class Uuid(
    public val mostSigBits: Long,
    public val leastSigBits: Long,
) : Comparable<Uuid>, Serializable {

    /**
     * Compares this UUID with the specified UUID, treating both halves as unsigned values.
     *
     * @return Int 0 for equivalent objects, 1, or -1 for inequality
     */
    override fun compareTo(other: Uuid): Int {
        // XOR with Long.MIN_VALUE flips the sign bit, so signed comparison gives unsigned order.
        // 0x8000000000000000 becomes 0 and 1 becomes Long.MIN_VALUE + 1, so the first now ranks
        // above the second, as it does unsigned. The least significant bits decide only when the
        // most significant bits match.
        return if (mostSigBits != other.mostSigBits) {
            mostSigBits.xor(Long.MIN_VALUE).compareTo(other.mostSigBits.xor(Long.MIN_VALUE))
        } else {
            leastSigBits.xor(Long.MIN_VALUE).compareTo(other.leastSigBits.xor(Long.MIN_VALUE))
        }
    }

    /**
     * Compares this object to the specified object
     *
     * The result is `true` if and only if the argument is not `null` and is a `Uuid` object that
     * contains identical values to this `Uuid`.
     *
     * @return Boolean indicating if this object is equivalent to obj
     */
    public override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is Uuid -> false
        else -> mostSigBits == other.mostSigBits && leastSigBits == other.leastSigBits
    }

    /** Returns a hash code for this `Uuid`. */
    public override fun hashCode(): Int = (mostSigBits xor leastSigBits).hashCode()

    /**
     * Returns a `String` object representing this `Uuid`: the hex digits of byte ranges of each
     * half, separated by dashes.
     */
    public override fun toString(): String {
        // Thirty-six bytes hold 32 hex digits and four dashes, with two characters per byte.
        // Most-significant bytes 0–4 fill positions 0–7, bytes 4–6 fill 9–12 and bytes 6–8 fill
        // 14–17. Least-significant bytes 0–2 fill 19–22 and bytes 2–8 fill 24–35.
        val buf = ByteArray(36)
        HexWriter.writeHex(mostSigBits, buf, 0, 0, 4)
        buf[8] = '-'.code.toByte()
        HexWriter.writeHex(mostSigBits, buf, 9, 4, 6)
        buf[13] = '-'.code.toByte()
        HexWriter.writeHex(mostSigBits, buf, 14, 6, 8)
        buf[18] = '-'.code.toByte()
        HexWriter.writeHex(leastSigBits, buf, 19, 0, 2)
        buf[23] = '-'.code.toByte()
        HexWriter.writeHex(leastSigBits, buf, 24, 2, 8)
        return AsciiBytes.toAsciiString(buf)
    }

    public companion object {
        public val ZERO: Uuid = Uuid(0, 0)
    }
}
