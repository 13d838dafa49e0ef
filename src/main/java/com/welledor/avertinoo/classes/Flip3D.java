package com.welledor.avertinoo.classes;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation turning a view about the Y axis through a centre.
 */
public class Flip3D extends Animation
{
	private float fromDegrees;	// Starting angle
	private float toDegrees;	// Ending angle
	private float centerX;		// Pivot X
	private float centerY;		// Pivot Y
	private float depthZ;		// Greatest depth
	private boolean reverse;	// True to move away, false to come back
	private Camera camera;		// Computes the 3D transformation
	
	/**
	 * Constructor class.
	 * @param fromDegrees
	 * @param toDegrees
	 * @param centerX
	 * @param centerY
	 * @param depthZ
	 * @param reverse
	 */
	public Flip3D(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
	{
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
		this.camera = new Camera();
	}
	
	/**
	 * Applies the rotation at a time of the animation.
	 * @param interpolatedTime
	 * @param transformation
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		Matrix matrix = transformation.getMatrix();
		this.camera.save();
		this.camera.translate(0.0f, 0.0f, this.depthZ * (this.reverse ? interpolatedTime : 1.0f - interpolatedTime));
		this.camera.rotateY(this.fromDegrees + (this.toDegrees - this.fromDegrees) * interpolatedTime);
		this.camera.getMatrix(matrix);
		this.camera.restore();
		// Moves the pivot to the centre.
		matrix.preTranslate(-this.centerX, -this.centerY);
		matrix.postTranslate(this.centerX, this.centerY);
	}
}
