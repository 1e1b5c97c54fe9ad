/*
 * Declares four enum constants with no fields or methods.
 */
package com.meldetix.podpisuj.desktopapp;

public enum AppFunction {
    esig,
    qc_e2p,
    qc_p2e,
    authclause
    ;
}
