/*
 * Launches the activity named by the package's launch intent, with ServiceHost running the
 * services, waits until the list has at least one row and 500 ms more, then lays out the window at
 * 480 by 800, prints the toolbar title and the text of each laid-out row, and draws the window
 * into a PNG.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches the launcher activity under Robolectric with ServiceHost playing
 * the system's part, lets the playlist load, prints the toolbar title and each row, and writes
 * target/start.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		AppCompatActivity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launch).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 30000);
		host.settle(500);
		View root = activity.getWindow().getDecorView();
		// Layout is needed both for the rows to exist as children and for draw to paint anything.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}

	/**
	 * TextViews give their text; view groups join the non-empty texts of their children, depth
	 * first, with " | "; any other view gives an empty string. A row holding title and date
	 * TextViews prints as "title | date".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder line = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				if (text.length() > 0) line.append(line.length() > 0 ? " | " : "").append(text);
			}
		}
		return line.toString();
	}
}
