/*
 * Request to write attributes of one element, carrying access credentials that the constructor
 * checks.
 */
package com.dorlera.badge.bluetooth

class SetRequest(
    val elementId: Byte,
    val attributes: List<SetAttribute>,
    val accessCredentials: List<Byte>
) : ProtocolRequest {
    /**
     * Any length other than 8 throws IllegalArgumentException, so a built request always holds
     * exactly 8 credential bytes.
     */
    init {
        require(accessCredentials.count() == 8) {
            "Access credentials must be 8 bytes"
        }
    }

    override fun accept(visitor: ProtocolOutVisitor) = visitor.visit(this)

    /**
     * Prints only the attribute ids, never their values or the credentials.
     */
    override fun toString() = "Set ${elementId.toInt()} :  ${attributes.map { "${it.id.toInt()}, " }}"
}
