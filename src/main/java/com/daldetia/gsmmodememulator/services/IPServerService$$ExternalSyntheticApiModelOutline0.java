/*
 * An empty final class in the services package with no fields, methods or behavior.
 */
package com.daldetia.gsmmodememulator.services;

public final class IPServerService$$ExternalSyntheticApiModelOutline0 {}
