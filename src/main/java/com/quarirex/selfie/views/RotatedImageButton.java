/*
 * Adds nothing to ImageButton; the three constructors let layouts inflate it under its own class
 * name, with or without a default style.
 */
package com.quarirex.selfie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Camera screen button that CameraActivity turns, through its rotation property, to stay upright
 * while the screen keeps its orientation.
 */
public class RotatedImageButton extends ImageButton {

	public RotatedImageButton(Context context) {
		super(context);
	}

	public RotatedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotatedImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
