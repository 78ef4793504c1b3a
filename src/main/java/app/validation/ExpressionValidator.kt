/*
 * Validates by calling a supplied lambda that never sees the input, except when allowed empty
 * input short-circuits.
 */
package app.validation

internal class ExpressionValidator(allowEmpty: Boolean, private val calculateExpression: () -> Boolean): InputValidator(allowEmpty) {
    override fun validate(input: String): Boolean = (isAllowEmpty && input.isEmpty()) || calculateExpression()
}
