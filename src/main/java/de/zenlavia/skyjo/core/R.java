package de.zenlavia.skyjo.core;

public final class R { private R() {} }
