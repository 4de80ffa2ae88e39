/*
 * Checks the small rules the trackers and the exercise parser depend on: the three-point angle, in
 * its unsigned and signed forms, and the jump angle. It also checks how exercise-condition JSON
 * fills the shared PartName.dataFromJson list, the lookup from a position to a BodyPart, and the
 * data-binding mapper chain. Each test calls the static helpers directly and compares the result
 * with numbers worked out by hand.
 */
package com.valritec.bodyweightconnect

import com.valritec.bodyweightconnect.data.BodyPart
import com.valritec.bodyweightconnect.data.ConstantValues
import com.valritec.bodyweightconnect.data.ExerciseNames
import com.valritec.bodyweightconnect.data.PartName
import com.valritec.bodyweightconnect.exercises.p
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the trackers and the exercise-condition parser rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun getAngleIsUnsignedAndRawFormKeepsTheSign() {
        // The middle point is the vertex, so rays to (1, 0) and (0, 1) meet at 90.
        assertEquals(90f, ConstantValues.getAngle(p(1, 0), p(0, 0), p(0, 1)), 1e-3f)
        // The same rays in the opposite order still give 90, so the default form drops the turn
        // direction.
        assertEquals(90f, ConstantValues.getAngle(p(0, 1), p(0, 0), p(1, 0)), 1e-3f)
        assertEquals(180f, ConstantValues.getAngle(p(5, 0), p(2, 0), p(-4, 0)), 1e-3f)
        // With the raw flag set, the reversed order comes out as -90.
        assertEquals(-90f, ConstantValues.getAngle(p(0, 1), p(0, 0), p(1, 0), true), 1e-3f)
        // The rays (1, -1) and (-1, 0) are 135 apart, and this turn stays positive.
        assertEquals(135f, ConstantValues.getAngle(p(1, -1), p(0, 0), p(-1, 0), true), 1e-3f)
    }

    @Test
    fun jumpingAngleReadsOnlyTheVerticalGaps() {
        assertEquals(45f, ConstantValues.getJumpingAngle(p(0, 100), p(0, 100), p(0, 130)), 1e-3f)
        // The x values differ wildly from the line above, yet the result is still 45.
        assertEquals(45f, ConstantValues.getJumpingAngle(p(999, 100), p(-5, 100), p(123, 130)), 1e-3f)
        assertEquals(0f, ConstantValues.getJumpingAngle(p(7, 100), p(3, 100), p(1, 100)), 1e-3f)
    }

    @Test
    fun parsingJsonAddsOneMapPerNonEmptyPartListInOrder() {
        // dataFromJson is shared and parsingJson appends to it, so it is emptied first; otherwise
        // earlier parses would sit ahead of these two maps.
        PartName.dataFromJson.clear()
        PartName.parsingJson(ConstantValues.jsonFormat)
        val maps = PartName.dataFromJson
        assertEquals(listOf(setOf("shoulderL"), setOf("hipL")), maps.map { it.keys })
        val shoulder = maps[0]["shoulderL"]!!
        assertEquals(listOf("shoulderL", "shoulderL", "shoulderR", "shoulderR"), shoulder.map { it.operationOn })
        with(shoulder[1]) {
            // Every field of a step stays the string it was read as, and a joint name used as the
            // condition leaves conditionIsNumber false.
            assertEquals(listOf("wristL", "y", "ge", "70", "0", "AND"), listOf(condition, axis, operation, subtract, add, logicalOperator))
            assertEquals(false, conditionIsNumber)
        }
        assertEquals(listOf("90", "0"), maps[1]["hipL"]!!.map { it.add })
    }

    @Test
    fun parsingJsonWithoutConditionOrFirstStepThrows() {
        assertThrows(JSONException::class.java) { PartName.parsingJson("""{"exerciseName":"x"}""") }
        // A condition object without firstStep throws, just as a missing exerciseCondition does.
        assertThrows(JSONException::class.java) { PartName.parsingJson("""{"exerciseCondition":{"secondStep":[]}}""") }
    }

    @Test
    fun fromIntGivesTheBodyPartAtThatPosition() {
        // Kotlin reads ExerciseNames.Companion as the nested class, so the Java field is fetched.
        val names = ExerciseNames::class.java.getField("Companion").get(null) as ExerciseNames.Companion
        BodyPart.values().forEach { assertEquals(it, names.fromInt(it.position)) }
        // No body part has position 17, so the lookup throws instead of returning null.
        assertThrows(NoSuchElementException::class.java) { names.fromInt(17) }
    }

    @Test
    fun collectDependenciesHandsOnTheBaseAdaptersMapper() {
        val deps = DataBinderMapperImpl().collectDependencies()
        assertEquals(1, deps.size)
        assertTrue(deps[0] is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }
}
