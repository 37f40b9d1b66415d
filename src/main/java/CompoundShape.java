// A shape made of parts given in body coordinates
public final class CompoundShape extends Shape
{
	public Shape[] parts;
	// Index in points where each part's points start
	public int[] partOffsets;
	
	// Points are all the parts' points in order; edges the parts' edges, shifted; mass the sum
	public CompoundShape(final Shape[] parts)
	{
		this.parts = parts;
		this.partOffsets = new int[parts.length];
		int pointCount = 0;
		int edgeIndexCount = 0;
		int mass = 0;
		long inertia = 0;
		for (int i = 0; i < parts.length; ++i)
		{
			// The offset is stored before the count grows, so part i's points start at the summed
			// lengths of the earlier parts.
			this.partOffsets[i] = pointCount;
			pointCount += parts[i].points.length;
			edgeIndexCount += parts[i].edgeIndexCount;
			mass += parts[i].mass;
			inertia += parts[i].inertia;
		}
		this.points = new Vec2[pointCount];
		this.edgeIndices = new int[edgeIndexCount];
		for (int i = 0; i < parts.length; ++i)
		{
			final Shape part = parts[i];
			System.arraycopy(part.points, 0, this.points, this.partOffsets[i], part.points.length);
			// Stops at a -1 pair that ends a part's edges early. edgeIndexCount counts only the
			// copied indices, so the array may be longer.
			for (int j = 0; j < part.edgeIndexCount && part.edgeIndices[j & ~1] >= 0; ++j)
			{
				// Shifted by the offset so the indices point into the joined points.
				this.edgeIndices[this.edgeIndexCount++] = part.edgeIndices[j] + this.partOffsets[i];
			}
		}
		this.setMass(mass, inertia);
	}
}
