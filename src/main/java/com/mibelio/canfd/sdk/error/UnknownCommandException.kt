/*
 * Protocol error for an unmatched command code, shown in hex, e.g. 255 as 0xff.
 */
package com.mibelio.canfd.sdk.error

class UnknownCommandException(code: Int) :
    ProtocolException("Unknown command: 0x${code.toString(16)}")
