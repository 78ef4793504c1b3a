/*
 * Accepts input that the regex matches in full, or empty input when that is allowed.
 */
package app.validation

internal class RegexValidator(private val regex: Regex, allowEmpty: Boolean): InputValidator(allowEmpty) {
    override fun validate(input: String): Boolean = (isAllowEmpty && input.isEmpty()) || regex.matches(input)
}
