/*
 * Names the four playing techniques a TabNote may carry, serialized by their constant names.
 */
package com.norvetra.data.format

import kotlinx.serialization.Serializable

@Serializable
enum class Technique { HAMMER_ON, PULL_OFF, SLIDE, BEND }
