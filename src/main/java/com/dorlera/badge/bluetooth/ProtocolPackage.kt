/*
 * Marker type shared by every request and response; it declares no members.
 */
package com.dorlera.badge.bluetooth

interface ProtocolPackage
