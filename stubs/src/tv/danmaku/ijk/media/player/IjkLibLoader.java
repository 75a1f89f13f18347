// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkLibLoader (ijkplayer-java is not served
// by any registry). Only the shape callers name: the app always passes null.
package tv.danmaku.ijk.media.player;

/**
 * Declares no method, unlike ijkplayer's, which has loadLibrary for loading the native libraries.
 */
public interface IjkLibLoader {
}
