/*
 * Base validator type; subclasses decide validity and can use isAllowEmpty for empty input.
 */
package app.validation

internal abstract class InputValidator(val isAllowEmpty: Boolean) {
    abstract fun validate(input: String): Boolean
}
