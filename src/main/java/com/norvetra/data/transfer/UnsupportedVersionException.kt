/*
 * Exception whose Dutch message names the given version and the supported maximum.
 */
package com.norvetra.data.transfer

class UnsupportedVersionException(version: Int, current: Int) :
    Exception("Export versie $version wordt niet ondersteund (max $current)")
