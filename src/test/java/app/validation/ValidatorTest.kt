/*
 * Checks that RegexValidator accepts only a whole-input match ("year 2026" fails) and accepts
 * empty input only when allowEmpty is set.
 */
package app.validation

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidatorTest {
    @Test
    fun regexValidatorMatchesTheWholeInputAndAcceptsEmptyOnlyWhenAllowed() {
        val digits = RegexValidator(Regex("[0-9]+"), allowEmpty = false)
        assertTrue(digits.validate("2026"))
        assertFalse(digits.validate("year 2026"))
        assertFalse(digits.validate(""))
        assertTrue(RegexValidator(Regex("[0-9]+"), allowEmpty = true).validate(""))
    }

    @Test
    fun expressionValidatorLetsTheExpressionDecideAndAcceptsEmptyWhenAllowed() {
        var valid = false
        // The expression is read anew on each validate call, so changing valid changes the answer.
        val validator = ExpressionValidator(allowEmpty = true) { valid }
        assertTrue(validator.validate(""))
        assertFalse(validator.validate("abc"))
        valid = true
        assertTrue(validator.validate("abc"))
    }
}
