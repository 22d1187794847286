/*
 * Two view modes for meetings, named New and Old.
 */
package io.pelveria.linki.enums;

public enum MeetingViewMode { New, Old }
