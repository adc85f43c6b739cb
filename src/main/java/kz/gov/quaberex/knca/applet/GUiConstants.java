/*
 * Holds font names, point sizes and button colours as static constants that the applet's dialogs
 * and labels can share.
 */
package kz.gov.quaberex.knca.applet;

import java.awt.Color;

public class GUiConstants {

	public static final String LABEL_FONT_NAME = "Tahoma";

	public static final String TEXTAREA_FONT_NAME = "Monospaced";

	public static final int SIGNER_DIALOG_FONT_SIZE = 12;

	public static final int LABEL_FONT_SIZE = 14;

	public static final int CONTENT_PANEL_LABEL_FONT_SIZE = 14;

	/**
	 * Red, green and blue components, each from 0 to 255.
	 */
	public static final Color BUTTON_BACKGROUND_COLOR = new Color(58, 103, 127);

	public static final Color BUTTON_FOREGROUND_COLOR = Color.white;

}
