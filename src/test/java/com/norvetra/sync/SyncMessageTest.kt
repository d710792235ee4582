/*
 * Checks that each of eight SyncCommand values, wrapped in a SyncMessage with two numbers,
 * survives toByteArray and fromByteArray as an equal message.
 */
package com.norvetra.sync

import com.norvetra.sync.model.SyncCommand
import com.norvetra.sync.model.SyncMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SyncMessageTest {
    @Test fun everyCommandSurvivesTheWireFormat() {
        val commands = listOf(
            SyncCommand.StartSong("lied-ü-7", 4), SyncCommand.NextSong, SyncCommand.PreviousSong, SyncCommand.Stop,
            SyncCommand.ScrollTo(0.75f), SyncCommand.Join, SyncCommand.MetronomeStart(123_456_789L, 96),
            SyncCommand.MetronomeStop,
        )
        commands.forEachIndexed { i, command ->
            val message = SyncMessage(i.toLong(), 1_000L + i, command)
            assertEquals(message, SyncMessage.fromByteArray(message.toByteArray()))
        }
        // Seventeen bytes, all zero except a 9 in the last one, which fromByteArray must refuse
        // with IllegalArgumentException.
        val unknownType = ByteArray(17).also { it[16] = 9 }
        assertThrows(IllegalArgumentException::class.java) { SyncMessage.fromByteArray(unknownType) }
    }
}
