/*
 * Defines three constants, ALPHA, RED and GREEN, with no fields or methods.
 */
package com.weltero.tpcontrol.tp4.resource;

public enum AlphaMask {
    ALPHA,
    RED,
    GREEN
}
