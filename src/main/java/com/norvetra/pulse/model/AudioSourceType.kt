/*
 * Lists the two kinds of audio input a source can be.
 */
package com.norvetra.pulse.model

enum class AudioSourceType {
    PHONE_MIC, USB_C_DAC
}
