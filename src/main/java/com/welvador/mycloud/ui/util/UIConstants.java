package com.welvador.mycloud.ui.util;

/**
 * Dialog ids, plus a shared progress dialog title and text set before the dialog is shown.
 */
public class UIConstants {
	public static final int PROGRESS_DIALOG_ID = 0;
	public static final int SMILEY_DIALOG_ID = 1;
	
	public static CharSequence progress_dialog_title	= null;
	public static CharSequence progress_dialog_text		= null;
}
