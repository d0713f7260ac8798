/*
 * A single-constant enum, so valueOf accepts only "STREAM".
 */
package com.MiviVan;

/**
 * How the player takes its tracks; the screens play streams.
 */
public enum PlayerType
{
    STREAM
}
