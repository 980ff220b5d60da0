package org.pritevel.helloandroid.map;

import com.google.android.maps.Overlay;

/**
 * Adds nothing to the base Overlay.
 */
public class DetailOverlay extends Overlay
{
}
