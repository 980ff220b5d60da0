package org.pritevel.helloandroid.utils;

public final class Angle {

	// Signed turn, in degrees within +/-180, that brings bearing 'from' onto bearing 'to'
	public static float rotation(float from, float to) {
		// Java's % keeps the dividend's sign: from 350 to 10 gives -340, folded to 20.
		float delta = (to - from) % 360;
		if (delta > 180) delta -= 360;
		if (delta < -180) delta += 360;
		return delta;
	}
}
