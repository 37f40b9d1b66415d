// 2D vector in fixed point (12 fractional bits, 4096 = 1.0)
public final class Vec2
{
	public int x;
	public int y;
	
	public Vec2()
	{
		this(0, 0);
	}
	
	public Vec2(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public Vec2(final Vec2 other)
	{
		this(other.x, other.y);
	}
	
	public final void set(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final void subtract(final Vec2 v)
	{
		this.x -= v.x;
		this.y -= v.y;
	}
	
	// this = to - from
	public final void setBetween(final Vec2 from, final Vec2 to)
	{
		this.x = to.x - from.x;
		this.y = to.y - from.y;
	}
	
	// this += v * factor
	public final void addScaled(final Vec2 v, final int factor)
	{
		// The products are taken in long so the 24-bit intermediate does not overflow int.
		this.x += (int)(v.x * (long)factor >> 12);
		this.y += (int)(v.y * (long)factor >> 12);
	}
	
	public final void scale(final int factor)
	{
		this.x = (int)(this.x * (long)factor >> 12);
		this.y = (int)(this.y * (long)factor >> 12);
	}
	
	// Scales to length 1.0; a zero vector stays zero
	public final void normalize()
	{
		// The squared length has 24 fractional bits, so its square root has 12.
		long remainder = this.x * (long)this.x + this.y * (long)this.y;
		if (remainder == 0)
		{
			return;
		}
		// Integer square root, bit by bit: the length in fixed point
		long length = 0;
		// Starts at the highest even bit that a positive long holds.
		for (long bit = 1L << 62; bit != 0; bit >>>= 2)
		{
			if (remainder >= length + bit)
			{
				remainder -= length + bit;
				length = (length >> 1) + bit;
			}
			else
			{
				length >>= 1;
			}
		}
		// For (3.0, -4.0): length 20480, so x = (12288 << 12) / 20480 = 2457, about 0.6.
		this.x = (int)(((long)this.x << 12) / length);
		this.y = (int)(((long)this.y << 12) / length);
	}
	
	// Turns a quarter: (x, y) becomes (y, -x)
	public final void makePerpendicular()
	{
		final int x = this.x;
		this.x = this.y;
		this.y = -x;
	}
	
	// Turns a quarter as makePerpendicular() and scales: the velocity that a spin gives the point
	public final void scalePerpendicular(final int factor)
	{
		this.makePerpendicular();
		this.scale(factor);
	}
}
