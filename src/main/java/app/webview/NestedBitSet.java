/*
 * Type 3 instances link into a chain of 64-bit words in which word k holds indices 64k to 64k+63.
 * Each bit operation works on this word for an index below 64 and otherwise recurses into next
 * with 64 subtracted. Insertion and removal shift the whole sequence, carrying bit 63 into the
 * next word or pulling the next word's bit 0 back, so the chain acts as one growable bit list.
 */
package app.webview;

import kotlin.collections.CollectionsKt;

/**
 * With type 3 a bit set of 64-bit words chained through {@code next};
 * with other types a decoded record whose payload is held in {@code next}.
 */
public final class NestedBitSet {
    public Object next;
    public long bits;
    public final int type;

    /**
     * Type 1 reads a sint64, a string list kept in next and a second string list that is
     * discarded. Type 2 reads a sint64 and a string, and any other type reads a sint64 and a byte
     * array.
     */
    public NestedBitSet(WireBuffer binaryBuffer, int type) {
        this.type = type;
        switch (type) {
            case 1:
                bits = 0L;
                next = CollectionsKt.emptyList();
                bits = binaryBuffer.readSint64();
                next = binaryBuffer.readStringList();
                binaryBuffer.readStringList();
                return;
            case 2:
                bits = 0L;
                next = "";
                bits = binaryBuffer.readSint64();
                next = binaryBuffer.readString();
                return;
            default:
                byte[] empty = new byte[0];
                bits = 0L;
                next = empty;
                bits = binaryBuffer.readSint64();
                next = binaryBuffer.readBytes();
                return;
        }
    }

    @Override
    public String toString() {
        // Later words print first, joined by xx, with this word last. Leading zeros are dropped,
        // so bits 5 with no next prints 101.
        switch (this.type) {
            case 3:
                NestedBitSet nested = (NestedBitSet) this.next;
                if (nested == null) {
                    return Long.toBinaryString(this.bits);
                }
                return nested.toString() + "xx" + Long.toBinaryString(this.bits);
            default:
                return super.toString();
        }
    }

    /**
     * Appends an empty type 3 word when the chain ends here.
     */
    final public void ensureNext() {
        NestedBitSet nestedNext = (NestedBitSet)this.next;
        if (nestedNext == null) {
            this.next = new NestedBitSet();

        }
    }

    /**
     * Returns the old bit and shifts every higher bit one place down across the chain. An index
     * past the chain grows it by a word and returns false.
     */
    public boolean removeBit(int index) {
        boolean oldValue;
        NestedBitSet nestedNext;
        if (index >= 64) {
            ensureNext();
            nestedNext = (NestedBitSet) this.next;
            return nestedNext.removeBit(index - 64);
        } else {
            long shiftedBit = 1L << index;
            long oldBits =  this.bits;
            oldValue = (oldBits & shiftedBit) != 0;
            this.bits = oldBits & ~shiftedBit;
            // Bits below index stay, and the part above is rotated right by one; bit index was
            // just cleared, so nothing wraps into bit 63. Example: 1011 at index 1 clears to 1001,
            // keeps low 1, rotates 1000 to 100, giving 101.
            this.bits = (this.bits & (shiftedBit - 1)) | Long.rotateRight(this.bits & ~(shiftedBit - 1), 1);
            nestedNext = (NestedBitSet) this.next;
            // The next word's bit 0 refills bit 63 and is then removed from that word, which
            // repeats down the chain.
            if (nestedNext != null) {
                if (nestedNext.getBit(0)) {
                    this.setBit(63);
                }
                ((NestedBitSet) this.next).removeBit(0);
            }
            return oldValue;
        }
    }

    /**
     * Counts set bits below index across the chain; past the last word it counts every bit.
     * Example: bits 1011 with index 3 gives 2.
     */
    public int rank(int index) {
        NestedBitSet nestedNext = (NestedBitSet) this.next;
        if (nestedNext != null) {
            if (index < 64) {
                return Long.bitCount(this.bits & ((1L << index) - 1));
            } else {
                return nestedNext.rank(index - 64) + Long.bitCount(this.bits);
            }
        } else if (index >= 64) {
            return Long.bitCount(this.bits);
        } else {
            return Long.bitCount(this.bits & ((1L << index) - 1));
        }
    }

    public void setBit(int index) {
        if (index >= 64) {
            this.ensureNext();
            ((NestedBitSet) this.next).setBit(index - 64);
        } else {
            this.bits |= (1L << index);
        }
    }

    /**
     * Unlike setBit, an index past the chain is ignored rather than growing it.
     */
    public void clearBit(int index) {
        if (index >= 64) {
            NestedBitSet nestedNext = (NestedBitSet) this.next;
            if (nestedNext != null) {
                nestedNext.clearBit(index - 64);
                return;
            }
            return;
        }
        this.bits = this.bits & ~(1L << index);
    }

    /**
     * An index past the chain grows it with empty words and reads false.
     */
    public boolean getBit(int index) {
        if (index >= 64) {
            ensureNext();
            NestedBitSet next = (NestedBitSet)this.next;
            return (next).getBit(index - 64);
        }
        return (this.bits & (1L << index)) != 0;
    }

    public void insertBit(int index, boolean value) {
        boolean lastBit;
        if (index >= 64) {
            this.ensureNext();
            ((NestedBitSet) this.next).insertBit(index - 64, value);
            return;
        }
        // Saved because the left shift pushes bit 63 out of this word.
        lastBit = (this.bits & 0x8000000000000000L) != 0;
        long mask = (1L << index) - 1;
        this.bits = (((this.bits & mask) | ((this.bits & ~mask) << 1)));
        if (value) {
            this.setBit(index);
        } else {
            this.clearBit(index);
        }
        // The saved bit enters position 0 of the next word, shifting it in turn. The chain only
        // grows when that bit is set.
        if (lastBit || this.next != null) {
            this.ensureNext();
            ((NestedBitSet) this.next).insertBit(0, lastBit);
        }
    }

    public void clearAll() {
        this.bits = 0L;
        NestedBitSet nestedNext  = (NestedBitSet) this.next;
        if (nestedNext != null) {
            nestedNext.clearAll();
        }
    }

    public NestedBitSet() {
        type = 3;
        bits = 0L;
    }
}
