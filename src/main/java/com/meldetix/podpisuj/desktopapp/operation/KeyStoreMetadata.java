package com.meldetix.podpisuj.desktopapp.operation;

/**
 * Marker interface for key store metadata.
 */
public interface KeyStoreMetadata
{
}
