/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.milavio.logic;

public abstract class LogicPlaceholderC {}
