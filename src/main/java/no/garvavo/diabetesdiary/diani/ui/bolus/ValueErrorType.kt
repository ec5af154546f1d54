/*
 * Error states for calculator fields, where null means the value is valid.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus

enum class ValueErrorType {
    ValueTooHigh,
    ValueTooLow,
    NoResult,
    Default
}
