/*
 * Marks whether a device leads the session or follows it.
 */
package com.norvetra.sync.model

enum class SyncRole {
    MASTER,
    CLIENT
}
