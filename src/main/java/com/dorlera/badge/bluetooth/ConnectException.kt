/*
 * Unchecked exception whose constructors build the message from text plus optional parts. Those
 * parts are a hex dump of the buffer involved, a chained cause, and a protocol return code that
 * the private ReturnCode companion turns into a readable name.
 */
package com.dorlera.badge.bluetooth

/**
 * ConnectException for exceptions passed to middle and upper layers
 */
class ConnectException : RuntimeException {

    constructor(message: String) : super(message)

    constructor(message: String, buffer: List<Byte>) : super("$message: ${buffer.toHexString()}")

    /**
     * Appends the cause's localized message in parentheses and keeps the cause chained.
     */
    constructor(message: String, buffer: List<Byte>, cause: Throwable)
            : super("$message: ${buffer.toHexString()} (${cause.localizedMessage})", cause)

    /**
     * Delegates to the buffer constructor, so message "Read", code 0xE8 and buffer [0x01, 0x02]
     * yield "Read Access denied: 0102".
     */
    constructor(message: String, errorCode: Byte, buffer: List<Byte>) : this("$message ${ReturnCode.getErrorById(errorCode)}", buffer)

    private companion object ReturnCode {
        const val OK: Byte = 0
        const val APDU_TOO_LONG: Byte = 0xe1.toByte()
        const val COMMAND_ERROR: Byte = 0xe2.toByte()
        const val ELEMENT_ERROR:  Byte = 0xe3.toByte()
        const val ATTRIBUTE_ERROR: Byte = 0xe4.toByte()
        const val ATTRIBUTE_LEN_ERROR: Byte = 0xe5.toByte()
        const val ARGUMENT_ERROR: Byte = 0xe6.toByte()
        const val PROCESSING_FAILURE: Byte = 0xe7.toByte()
        const val ACCESS_DENIED: Byte = 0xe8.toByte()

        // Signed -1, the same bit pattern as 0xFF.
        const val BLE_ERROR: Byte = -1

       fun getErrorById(id: Byte): String {
           return  when (id) {
               OK ->                       "Ok"

               APDU_TOO_LONG ->            "APDU to long"
               COMMAND_ERROR ->            "Command error"
               ELEMENT_ERROR ->            "Element error"
               ATTRIBUTE_ERROR ->          "Attribute error"
               ATTRIBUTE_LEN_ERROR ->      "Attribute length error"
               ARGUMENT_ERROR ->           "Argument error"
               PROCESSING_FAILURE ->       "Processing Failure"
               ACCESS_DENIED ->            "Access denied"

               BLE_ERROR ->                "BLE error"

               else ->                     "Unknown Error: 0x${id.toString(16)}"
           }
       }
    }
}
