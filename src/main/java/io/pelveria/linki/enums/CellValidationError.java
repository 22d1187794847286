/*
 * Lists four ways a cell value can fail validation, including an unknown cause.
 */
package io.pelveria.linki.enums;

public enum CellValidationError {
    WRONG_TYPE, MISSING_COUNTRY_CODE, INVALID, UNKNOWN
}
