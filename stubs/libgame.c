/* Stand-in for the game's native library libgame.so, which the Cocos2d-x build makes from the
 * game's C++ code. It is empty: Robolectric turns JniFactory's native methods into no-ops. */
