/*
 * Two meeting path choices, named Owned and Invited.
 */
package io.pelveria.linki.enums;

public enum MeetingsPath { Owned, Invited }
