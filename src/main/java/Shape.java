// A body's geometry around its centre: a polygon, or a circle (one point at the centre)
public class Shape extends Registrable
{
	// Points in body coordinates (fixed point, 12 fractional bits)
	public Vec2[] points;
	// Radius of a circle
	public int radius;
	// Pairs of point indices, one pair an edge; a pair starting with -1 ends them early
	public int[] edgeIndices;
	public int edgeIndexCount;
	// 1 / mass (24 fractional bits), 0 for mass 0 (immovable)
	public long inverseMass;
	// 1 / moment of inertia (12 fractional bits), 0 for mass 0 (immovable)
	public long inverseInertia;
	
	// Mass and moment of inertia around the centre (fixed point), summed by CompoundShape
	int mass;
	long inertia;
	
	// A polygon with the given mass (fixed point); edges join neighbouring points and close the loop
	public Shape(final Vec2[] points, final int mass)
	{
		this.points = points;
		// Two indices per edge, one edge per point.
		this.edgeIndexCount = points.length << 1;
		this.edgeIndices = new int[this.edgeIndexCount];
		// Moment of inertia: sum of cross(a, b) * (a.a + a.b + b.b) over the edges, divided by the sum of the crosses, times mass / 6
		long weights = 0;
		long weighted = 0;
		for (int i = 0; i < points.length; ++i)
		{
			// The last point wraps to 0, closing the loop.
			final int next = (i + 1) % points.length;
			final Vec2 a = points[i];
			final Vec2 b = points[next];
			this.edgeIndices[i << 1] = i;
			this.edgeIndices[(i << 1) + 1] = next;
			final long cross = a.x * (long)b.y - b.x * (long)a.y >> 12;
			weights += cross;
			weighted += cross * (a.x * (long)a.x + a.x * (long)b.x + b.x * (long)b.x + a.y * (long)a.y + a.y * (long)b.y + b.y * (long)b.y >> 12);
		}
		// A zero sum of crosses, as with collinear points, gives inertia 0 and so no inverse
		// inertia.
		this.setMass(mass, weights == 0 ? 0 : mass * (weighted / weights) / 6 >> 12);
	}
	
	// A circle with the given radius and mass (fixed point)
	public Shape(final int radius, final int mass)
	{
		this.points = new Vec2[] { new Vec2() };
		this.radius = radius;
		this.edgeIndices = new int[0];
		// m r^2 / 2. For radius 1.0 and mass 1.0: 4096 * 4096 >> 12 = 4096, then * 4096 / 2 >> 12
		// = 2048, which is 0.5.
		this.setMass(mass, mass * (radius * (long)radius >> 12) / 2 >> 12);
	}
	
	// For CompoundShape, which sets the geometry itself
	Shape()
	{
	}
	
	// Sets mass and moment of inertia with their inverses; no inverse for 0
	final void setMass(final int mass, final long inertia)
	{
		this.mass = mass;
		this.inertia = inertia;
		// mass has 12 fractional bits, so 2^36 / mass has 24: mass 4096 gives 2^24. Negative
		// values also give 0.
		this.inverseMass = mass > 0 ? (1L << 36) / mass : 0;
		this.inverseInertia = inertia > 0 ? (1L << 24) / inertia : 0;
	}
	
	// out[i] = rotation * points[i] + origin
	public final void transformPoints(final Vec2 origin, final Rotation rotation, final Vec2[] out)
	{
		for (int i = 0; i < this.points.length; ++i)
		{
			// out must hold at least points.length preallocated vectors.
			rotation.apply(this.points[i], out[i]);
			out[i].x += origin.x;
			out[i].y += origin.y;
		}
	}
}
