/*
 * Smooths a series of shift values by holding the last accepted value over outlier samples and,
 * after a long run of outliers, lowering it by one per sample; each input gives one output, which
 * is also logged.
 */
package com.aldavex.icebreaker.virtuallift

class DeadReckoner {
    fun applyDeadReckoning(shifts: List<Float>): List<Float> {
        val processedShifts = mutableListOf<Float>()
        var currentShift = 0f
        var deadDriftCount = 0

        shifts.forEach { shift ->
            val isDeadDrift = (shift < 3 && shift < currentShift) || shift > 50
            // This is checked before the count is incremented, so with a current shift of 10 and
            // repeated inputs of 60, the first eleven outliers hold 10 and the twelfth lowers it
            // to 9.
            val shouldLowerShift = deadDriftCount > 10 && currentShift > 3

            if (currentShift != 0f) {
                if (isDeadDrift) {
                    deadDriftCount++
                    currentShift -= if (shouldLowerShift) 1f else 0f
                } else {
                    deadDriftCount = 0
                    currentShift = shift
                }
            } else {
                currentShift = shift
            }

            processedShifts.add(currentShift)
            // Log the current shift and whether it is dead drifting
            println("Current shift: $currentShift, Dead drifting: $isDeadDrift at ${System.currentTimeMillis()}")
        }

        println("Final list of shifts after dead reckoning: $processedShifts at ${System.currentTimeMillis()}")

        return processedShifts
    }
}
