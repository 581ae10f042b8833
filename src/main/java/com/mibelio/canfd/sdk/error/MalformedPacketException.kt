/*
 * Protocol error for an unparseable response, prefixing the given detail with "Malformed response:
 * ".
 */
package com.mibelio.canfd.sdk.error

class MalformedPacketException(detail: String) :
    ProtocolException("Malformed response: $detail")
