/*
 * Vertical anchors that drawHvAlignedText uses to place text at y.
 */
package pl.oblevia.talkingbabies.wallpaper;

enum TextVertAlign {
	Top, Middle, Baseline, Bottom
}
