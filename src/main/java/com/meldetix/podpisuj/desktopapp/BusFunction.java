/*
 * Declares four enum constants with no fields or methods.
 */
package com.meldetix.podpisuj.desktopapp;

public enum BusFunction {
    API,
    AUTH_CLAUSE,
    CUSTOM_TSA,
    QCSK
    ;
}
