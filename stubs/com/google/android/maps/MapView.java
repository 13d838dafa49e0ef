// Stand-in for the Google Maps add-on (a system library of Google's devices, not served by any registry).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map: a plain background with its overlays drawn over it, no tiles.
 */
public class MapView extends View
{
	private static final int BACKGROUND = 0xFFE5E3DF;	// Colour drawn under the overlays
	
	GeoPoint center = new GeoPoint(0, 0);		// Point shown at the view's middle
	int zoom = 1;								// Zoom level
	private MapController controller;			// Moves and zooms the map
	private Projection projection;				// Turns points into pixels
	private ZoomControls zoomControls;			// Zoom in and out buttons
	private List<Overlay> overlays;				// Layers drawn in order
	
	/**
	 * Constructor class, used when a layout is inflated.
	 * @param context
	 * @param attrs
	 */
	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.controller = new MapController(this);
		this.projection = new Projection(this);
		this.overlays = new ArrayList<Overlay>();
		this.zoomControls = new ZoomControls(context);
		this.zoomControls.setOnZoomInClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				MapView.this.controller.setZoom(MapView.this.zoom + 1);
			}
		});
		this.zoomControls.setOnZoomOutClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				MapView.this.controller.setZoom(MapView.this.zoom - 1);
			}
		});
	}
	
	/**
	 * Returns the map's controller.
	 * @return controller
	 */
	public MapController getController()
	{
		return this.controller;
	}
	
	/**
	 * Returns the zoom buttons of the map.
	 * @return zoom controls
	 */
	public ZoomControls getZoomControls()
	{
		return this.zoomControls;
	}
	
	/**
	 * Returns the live list of overlays.
	 * @return overlays
	 */
	public List<Overlay> getOverlays()
	{
		return this.overlays;
	}
	
	/**
	 * Returns the map's projection.
	 * @return projection
	 */
	public Projection getProjection()
	{
		return this.projection;
	}
	
	/**
	 * Draws the background, then each overlay in order.
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : this.overlays)
		{
			overlay.draw(canvas, this, false);
		}
	}
}
