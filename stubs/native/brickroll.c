/*
 * Stand-in for the native game library libbrickroll, which is not part of this project. It only
 * lets FunActivity's System.loadLibrary("brickroll") load a real library in the host; it runs no
 * game and calls nothing. The tests and the start example call FunActivity's open_url,
 * show_interstitial and tag_event the way the game would.
 */
int brickroll_stand_in(void)
{
    return 0;
}
