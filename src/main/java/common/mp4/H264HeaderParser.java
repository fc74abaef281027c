/*
 * Clear has an empty body, so calling it changes no state.
 */
package common.mp4;

/** Holds nothing between recordings: Mp4Writer's muxer reads the H.264 headers itself. */
public class H264HeaderParser {
	public void Clear() {
	}
}
