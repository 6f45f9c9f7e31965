/*
 * Groups the decoded transaction records carried by a TransactionResponse. Every record extends
 * TransactionInfoBase, which stores a TransactionType and an optional timestamp. BST adds beacon
 * and application id bytes and turns a seconds value into a Date; the attribute records share an
 * element id and an attribute id list through AttributeInfo and differ only in their printed
 * prefix; MMI holds one code byte. The constructors accept any TransactionType, so the caller sets
 * the class and the type field independently.
 */
package com.dorlera.badge.bluetooth

import java.text.SimpleDateFormat
import java.util.Date

object Transaction {
    /**
     * Base for every record here; its toString prints only the type, and each subclass shown
     * overrides it.
     */
    abstract class TransactionInfoBase(
        override val type: TransactionType,
        override val timestamp: Date?
    ) : TransactionInfo {
        override fun toString(): String {
            return type.toString()
        }
    }

    class BST(
        type: TransactionType,
        timestamp: Date?,
        val beaconId: List<Byte>,
        val time: Int,
        val applicationIds: List<Byte>
    ) : TransactionInfoBase(type, timestamp) {
        /**
         * Set once in init from time read as seconds since 1970; time 60 gives 00:01:00 UTC on
         * 1970-01-01.
         */
        val date: Date
        override fun toString() =
            "BST: ${beaconId.toHexString()}, ${dateFormat.format(date)}, ${applicationIds.toHexString()}"

        companion object {
            /**
             * A single formatter shared by all BST instances; it uses the JVM default time zone,
             * so printed dates depend on the device setting.
             */
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        }

        /**
         * Widens time to Long before multiplying by 1000, so values above about 2.1 million
         * seconds do not overflow Int.
         */
        init {
            date = Date(1000 * time.toLong())
        }
    }

    /**
     * Common shape for the GET, stamped GET, instance GET and SET records; toString prints the
     * element id in decimal, a colon, then the id list.
     */
    abstract class AttributeInfo(
        type: TransactionType,
        timestamp: Date?,
        val elementId: Byte,
        val attributeIds: List<Byte>
    ) : TransactionInfoBase(type, timestamp) {
        override fun toString() = "${elementId.toInt()}:$attributeIds"
    }

    class Get(
        type: TransactionType,
        timestamp: Date?,
        elementId: Byte,
        attributIds: List<Byte>
    ) :
        AttributeInfo(type, timestamp, elementId, attributIds) {
        /**
         * Each subclass only adds a label before the base text, e.g. element 3 with ids [1, 2]
         * prints GET: 3:[1, 2].
         */
        override fun toString() = "GET: " + super.toString()
    }

    class GetStamped(
        type: TransactionType,
        timestamp: Date?,
        elementId: Byte,
        attributIds: List<Byte>
    ) :
        AttributeInfo(type, timestamp, elementId, attributIds) {
        override fun toString() = "GET Stamp: " + super.toString()
    }

    class GetInstance(
        type: TransactionType,
        timestamp: Date?,
        elementId: Byte,
        attributIds: List<Byte>
    ) :
        AttributeInfo(type, timestamp, elementId, attributIds) {
        override fun toString() = "GET Inst: " + super.toString()
    }

    class Set(
        type: TransactionType,
        timestamp: Date?,
        elementId: Byte,
        attributIds: List<Byte>
    ) :
        AttributeInfo(type, timestamp, elementId, attributIds) {
        override fun toString() = "SET: " + super.toString()
    }

    /**
     * Man-machine-interface style record with a single code byte, printed in decimal.
     */
    class MMI(
        type: TransactionType,
        timestamp: Date?,
        val code: Byte
    ) : TransactionInfoBase(type, timestamp) {
        override fun toString() = "MMI: ${code.toInt()}"
    }
}
