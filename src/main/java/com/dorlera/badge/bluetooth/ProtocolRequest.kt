/*
 * Outgoing package type, joining the package marker with accept for the out visitor.
 */
package com.dorlera.badge.bluetooth

interface ProtocolRequest : ProtocolPackage, VisitableOutPackage
