/*
 * An empty interface; it declares no constants or methods.
 */
package com.brirarix.gamecenter.digg;

public interface DiggConstant {
}
