// Counter-clockwise rotation by an angle (fixed-point radians)
public final class Rotation
{
	// Cosine and sine of the angle (fixed point)
	private int cos;
	private int sin;
	
	public Rotation()
	{
		// Angle 0 gives the identity.
		this.setAngle(0);
	}
	
	public static Rotation fromAngle(final int angle)
	{
		final Rotation rotation = new Rotation();
		rotation.setAngle(angle);
		return rotation;
	}
	
	public final void setAngle(final int angle)
	{
		this.cos = SineTable.cos(angle);
		this.sin = SineTable.sin(angle);
	}
	
	public final Vec2 apply(final Vec2 v)
	{
		final Vec2 out = new Vec2();
		this.apply(v, out);
		return out;
	}
	
	// x' = x cos - y sin, y' = x sin + y cos; out may be v
	public final void apply(final Vec2 v, final Vec2 out)
	{
		// x waits in a local so that out may be v: both lines read the old x and y.
		final int x = (int)(v.x * (long)this.cos - v.y * (long)this.sin >> 12);
		out.y = (int)(v.x * (long)this.sin + v.y * (long)this.cos >> 12);
		out.x = x;
	}
}
