/*
 * Eases a camera position toward a subject point; each interpolate call moves it a fixed fraction
 * of the remaining distance.
 */
package org.garnenor.jmingle;

public class Camera
{
	private int		x;
	private	int		y;
	private	int		subjectX;
	private int		subjectY;
	
	private double	interpolationFactor = 1;

	public Camera(){}

	public void interpolate()
	{
 		// The distance left is cut toward zero, so the camera reaches the subject: with factor
 		// 0.25, x=0 and subjectX=100, successive calls give 25 then 44; the default factor of 1
 		// snaps straight to the subject.
 		x = subjectX - (int)((subjectX - x) * (1 - interpolationFactor));
 		y	= subjectY - (int)((subjectY - y) * (1 - interpolationFactor));
	}

	public int		getX(){ return x; }		
	public int		getY(){ return y; }
	public int		getSubjectX(){ return subjectX; }
	public int		getSubjectY(){ return subjectY; }
	public double	getInterpolationFactor(){ return interpolationFactor; }	

	public void		setPosition(int x, int y){ this.x = x; this.y = y; }
	public void		setSubjectPosition(int x, int y){ subjectX = x; subjectY = y; }
	public void		setInterpolationFactor(double interp)
	{
		// Values outside (0, 1] are ignored.
		if (interp > 0 && interp <= 1)
		{
			this.interpolationFactor	= interp;
		}
	}
}
