// Stand-in for the ad banner that the game starts in MainActivity.onCreate; an ad service is not
// rebuilt here, so it shows nothing.
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
	public static void lenovo(Activity activity) {
	}
}
