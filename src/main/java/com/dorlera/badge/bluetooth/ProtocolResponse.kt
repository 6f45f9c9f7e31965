/*
 * Incoming package type, joining the package marker with accept for the in visitor.
 */
package com.dorlera.badge.bluetooth

interface ProtocolResponse : ProtocolPackage, VisitableInPackage
