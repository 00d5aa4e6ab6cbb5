/*
 * Gives positional record fields readable names through Kotlin extension properties, so one record
 * type can serve several operations under different names. The read-only vals just return the
 * underlying field. The reply vars read and write straight through to it, so setting a name
 * changes the record itself. The casts in the LayoutHelper and reply accessors throw
 * ClassCastException when the underlying field holds another type.
 */
package app.webview

// The names that AppContext gives the fields of the records it reads and fills, matched to the
// fields that the records declare by their position on the wire.

// 0x0C, 0x3C: a window id or an orientation mask.
val TimestampRecord.value get() = timestamp

// 0x0D, 0x25: window id and colour, or window id and call id; 0x44: sample rate and milliseconds.
val Range.first get() = start
val Range.second get() = end

// 0x14: tabs id, tab index, badge text; 0x27: request id, status, header names and values.
val RangeRecord.id get() = startTime
val RangeRecord.number get() = endTime
val RangeRecord.value get() = data

// 0x3E: call id, path, file name; 0x42: window id, titles, icons.
val TimestampedRecord.id get() = timestamp
val TimestampedRecord.first get() = label
val TimestampedRecord.second get() = value

// 0x09, 0x0F, 0x18: a window id, then its layout records, title or titles.
val NestedBitSet.id get() = bits
val NestedBitSet.value get() = next

// 0x32: service, account, secret.
val LayoutHelper.service get() = owner as String
val LayoutHelper.account get() = delegate as String
val LayoutHelper.value get() = items as ByteArray

// Replies, in the order that their write methods put them.
var EmojiExactMatcher.value: String
    get() = text
    set(v) { text = v }

/**
 * Setting value stores the array in owner, which is the same field that the getter reads back.
 */
var StateRestarter.value: ByteArray
    get() = owner as ByteArray
    set(v) { owner = v }
var StateRestarter.found: Boolean
    get() = attached
    set(v) { attached = v }
var StateRestarter.error: String
    get() = registry as String
    set(v) { registry = v }

var InsetsListener.text: String
    get() = behavior as String
    set(v) { behavior = v }
var InsetsListener.present: Boolean
    get() = fitToContents
    set(v) { fitToContents = v }
