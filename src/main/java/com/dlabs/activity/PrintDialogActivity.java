/*
 * Started with an image path and a title in its intent, it decodes the image, has PrintHelper fit
 * it to the page, and stays open until the print framework's finish callback closes it.
 */
package com.dlabs.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.print.PrintHelper;

/**
 * Prints the image at the "path" extra through Android's print framework under the "title"
 * extra, and finishes once the print job has been handed over.
 */
public class PrintDialogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrintHelper printHelper = new PrintHelper(this);
		printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
		printHelper.printBitmap(getIntent().getStringExtra("title"),
				BitmapFactory.decodeFile(getIntent().getStringExtra("path")), this::finish);
	}
}
