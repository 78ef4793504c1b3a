package app.validation

/**
 * Subclasses accept empty input outright when allowEmpty is set.
 */
internal abstract class InputValidator(allowEmpty: Boolean) {
    private val _allowEmpty = allowEmpty

    val isAllowEmpty: Boolean
        get() = _allowEmpty

    abstract fun validate(input: String): Boolean
}
