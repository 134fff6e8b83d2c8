/*
 * Checks DeadReckoner.applyDeadReckoning: which shifts pass through, which take the held value,
 * and how long runs of them lower it.
 */
package com.aldavex.icebreaker.virtuallift

import org.junit.Assert.assertEquals
import org.junit.Test

class DeadReckonerTest {
    private fun reckon(vararg shifts: Float) = DeadReckoner().applyDeadReckoning(shifts.toList())

    @Test
    fun takesSamplesWhileNothingIsHeldAndKeepsTheHeldValueOverDeadDrift() {
        assertEquals(listOf(0f, 60f, 60f), reckon(0f, 60f, 2f))
        // 2 is below 3 and falling, 51 is above 50: both keep 10. 2 after 1 is not falling.
        assertEquals(listOf(10f, 10f, 10f, 9f), reckon(10f, 2f, 51f, 9f))
        assertEquals(listOf(1f, 2f), reckon(1f, 2f))
    }

    @Test
    fun lowersTheHeldValueFromTheTwelfthDeadDriftSampleInARowDownTo3() {
        // Samples 12 to 14 of the dead run give 5, 4, 3; the 15th stays at 3.
        val expected = listOf(6f) + List(11) { 6f } + listOf(5f, 4f, 3f, 3f)
        assertEquals(expected, reckon(6f, *FloatArray(15) { 60f }))
    }

    @Test
    fun aGoodSampleResetsTheDeadDriftCount() {
        // Without the reset, the last 60 would be the 12th in a row and give 6.
        assertEquals(7f, reckon(6f, *FloatArray(11) { 60f }, 7f, 60f).last())
    }
}
