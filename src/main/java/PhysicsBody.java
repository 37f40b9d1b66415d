import java.util.Vector;

// Rigid body with physics simulation state (position, velocity, angular motion)
public final class PhysicsBody
{
	// World-space origin (fixed point, 12 fractional bits)
	protected Vec2 origin;
	// Linear velocity (drag/impulse applied here)
	protected Vec2 velocity;
	// Orientation angle
	protected int angle,
	// Angular velocity
			spin;
	
	
	// Angular velocity accumulated for applyTimeStep()
	private int spinOffset;
	// Linear velocity accumulated for applyTimeStep()
	private Vec2 impulse;
	// Cached rotation transform from current angle
	private Rotation transform;
	// Allows angular changes if true
	private boolean rotatable;
	// Enables physics updates
	boolean active;
	// Collision processing enabled
	boolean collidable;
	// Rendering enabled
	boolean drawable;
	
	/** Geometry definition included in the level data */
	protected Shape model;
	
	// Cached world-space vertices
	private Vec2[] worldPoints;
	// Displacement of each vertex over the current step
	Vec2[] pointOffsets;
	// Validity of worldPoints
	private boolean pointsValid;
	// Cached edge vectors for collision tests
	private Vec2[] edgeNormals;
	
	// Validity of edgeNormals
	private boolean edgesValid;
	// AABB extents in world coordinates
	int minX,
			maxX,
			minY,
			maxY;
	
	// Mass from level data
	int mass;
	
	// Number of effects associated with this body
	private int effectCount;
	// Effect references managed by the physics pipeline
	private Contact[] effects;
	
	private boolean frozen;
	protected int cachedIndex;
	/** Optional attachment descriptor */
	private Attachment attachment;
	
	// Reused scratch objects to avoid per-frame allocations
	private static Vec2 scratchVector;
	/** Shared scratch rotation transform */
	private static Rotation scratchTransform;
	
	
	// Constructs a body from position and model data
	public PhysicsBody(int x, int y, Shape model, boolean active)
	{
		this.rotatable = true;
		this.pointsValid = false;
		this.edgesValid = false;
		this.minX = 0;
		this.maxX = 0;
		this.minY = 0;
		this.maxY = 0;
		this.mass = 0;
		this.effectCount = 0;
		this.effects = new Contact[8];
		this.frozen = false;
		this.cachedIndex = -1;
		this.attachment = null;
		// Integer coordinates become 12-bit fixed point, so x = 3 gives 12288.
		this.origin = new Vec2(x << 12, y << 12);
		this.transform = Rotation.fromAngle(0);
		this.velocity = new Vec2();
		this.impulse = new Vec2();
		// Set true during setup, then overwritten by the argument. An inactive body also starts
		// frozen.
		this.active = true;
		this.collidable = true;
		this.drawable = true;
		this.model = model;
		this.angle = 0;
		this.spin = 0;
		this.spinOffset = 0;
		// Needs the model set first, because the cache sizes come from its point and edge counts.
		this.allocatePoints();
		this.active = active;
		this.frozen = !active;
	}
	
	
	
	/**
	 * The copy shares the model but gets its own position, velocity and point caches. Effects and
	 * frozen state are not copied.
	 */
	private PhysicsBody(final PhysicsBody other)
	{
		this.rotatable = true;
		this.pointsValid = false;
		this.edgesValid = false;
		this.minX = 0;
		this.maxX = 0;
		this.minY = 0;
		this.maxY = 0;
		this.mass = 0;
		this.effectCount = 0;
		this.effects = new Contact[8];
		this.frozen = false;
		this.cachedIndex = -1;
		this.attachment = null;
		this.transform = Rotation.fromAngle(0);
		this.origin = new Vec2();
		this.velocity = new Vec2();
		this.impulse = new Vec2();
		this.angle = 0;
		this.spin = 0;
		this.active = true;
		this.collidable = true;
		this.drawable = true;
		this.model = other.model;
		this.allocatePoints();
		this.origin = new Vec2(other.origin);
		this.velocity = new Vec2(other.velocity);
		// setAngle also rebuilds the rotation transform and invalidates the caches.
		this.setAngle(other.angle);
		this.spin = other.spin;
		this.mass = other.mass;
		this.active = other.active;
		this.rotatable = other.rotatable;
		this.drawable = other.drawable;
		this.collidable = other.collidable;
		if (other.attachment != null)
		{
			this.attachment = other.attachment.copy();
		}
	}
	
	public final PhysicsBody copy()
	{
		return new PhysicsBody(this);
	}
	
	// Reads body state from level data (version-aware)
	// Resolves model references from the object registry
	public static PhysicsBody fromStream(final LevelFile levelFile, final Vector objectRegistry, final Attachment attachmentHint)
	{
		final PhysicsBody body = new PhysicsBody();
		// Files with a version below 1280 carry extra data that must be skipped before the body
		// fields.
		if (levelFile.getVersion() < 1280)
		{
			levelFile.skipLegacyData();
		}
		body.origin = levelFile.readVec2();
		body.velocity = levelFile.readVec2();
		body.setAngle(levelFile.readInt());
		body.spin = levelFile.readInt();
		// The model is a byte index into the registry, so shapes must be registered before the
		// bodies that use them.
		body.model = (Shape) objectRegistry.elementAt(levelFile.readByte());
		final int flags = levelFile.readByte();
		// Bit 0x1 sets active and bit 0x2 sets rotatable. Bits 0x4 and 0x8 are inverted: a set bit
		// disables collision or drawing.
		body.active = ((flags & 0x1) != 0);
		body.rotatable = ((flags & 0x2) != 0);
		body.collidable = ((flags & 0x4) == 0);
		body.drawable = ((flags & 0x8) == 0);
		body.mass = levelFile.readShort();
		// Newer files hold an attachment block that is skipped; the attachment comes from the hint
		// instead, when one is given.
		if (levelFile.getVersion() > 1536)
		{
			levelFile.skipAttachment();
			if (attachmentHint != null)
			{
				body.attachment = attachmentHint.instantiate();
			}
		}
		// Allocated only now, because the model is unknown until it has been read.
		body.allocatePoints();
		return body;
	}
	
	// Private constructor for object reconstruction
	// Used by fromStream() before data is read
	private PhysicsBody()
	{
		this.rotatable = true;
		this.pointsValid = false;
		this.edgesValid = false;
		this.minX = 0;
		this.maxX = 0;
		this.minY = 0;
		this.maxY = 0;
		this.mass = 0;
		this.effectCount = 0;
		this.effects = new Contact[8];
		this.frozen = false;
		this.cachedIndex = -1;
		this.attachment = null;
		this.transform = Rotation.fromAngle(0);
		this.origin = new Vec2();
		this.velocity = new Vec2();
		this.impulse = new Vec2();
		this.angle = 0;
		this.spin = 0;
		this.active = true;
		this.collidable = true;
		this.drawable = true;
	}
	
	// Allocates the point and edge caches for the current model
	private void allocatePoints()
	{
		this.worldPoints = new Vec2[this.model.points.length];
		this.pointOffsets = new Vec2[this.model.points.length];
		for (int i = 0; i < this.worldPoints.length; ++i)
		{
			this.worldPoints[i] = new Vec2();
			this.pointOffsets[i] = new Vec2();
		}
		// Edge indices come in start/end pairs, so there is one normal per pair.
		this.edgeNormals = new Vec2[this.model.edgeIndexCount / 2];
		for (int i = 0; i < this.edgeNormals.length; ++i)
		{
			this.edgeNormals[i] = new Vec2();
		}
		this.pointsValid = false;
		this.edgesValid = false;
	}
	
	
	public final void setRotatable(final boolean rotatable)
	{
		this.rotatable = rotatable;
	}
	
	// Enables or disables collision handling for this body
	public final void setCollidable(final boolean collidable)
	{
		this.collidable = collidable;
	}
	
	// Enables or disables drawing for this body
	public final void setDrawable(final boolean drawable)
	{
		this.drawable = drawable;
	}
	
	/**
	 * Inactive bodies report zero inverse mass and inertia, so contact responses never move them.
	 */
	public final long getInverseMass()
	{
		return this.active ? this.model.inverseMass : 0;
	}
	
	public final long getInverseInertia()
	{
		return this.active ? this.model.inverseInertia : 0;
	}
	
	// Resets cached geometry and state
	public final void resetState()
	{
		this.pointsValid = false;
		this.edgesValid = false;
		this.updateBounds(PhysicsWorld.timeStep);
	}
	
	// Converts a local-space point to world coordinates using rotation and origin
	public final Vec2 transform(final Vec2 point)
	{
		final Vec2 result = this.transform.apply(point);
		result.x += this.origin.x;
		result.y += this.origin.y;
		return result;
	}
	
	public final void transformInto(final Vec2 point, final Vec2 out)
	{
		this.transform.apply(point, out);
		out.x += this.origin.x;
		out.y += this.origin.y;
	}
	
	// Combines a local point with the body's spin and linear velocity
	public final void velocityAt(final Vec2 point, final Vec2 out)
	{
		// Velocity of a body point: the offset turned perpendicular and scaled by spin, plus the
		// linear velocity.
		out.x = point.x;
		out.y = point.y;
		out.scalePerpendicular(this.spin);
		out.x += this.velocity.x;
		out.y += this.velocity.y;
	}
	
	/**
	 * Same as velocityAt, but over the accumulated correction terms.
	 */
	protected final void accumulatedVelocityAt(final Vec2 point, final Vec2 out)
	{
		out.x = point.x;
		out.y = point.y;
		out.scalePerpendicular(this.spinOffset);
		out.x += this.impulse.x;
		out.y += this.impulse.y;
	}
	
	public final Shape getModel()
	{
		return this.model;
	}
	
	// Returns all transformed world vertices of the body
	// Recomputes only if orientation or position changed
	public final Vec2[] getWorldPoints()
	{
		// The cache is cleared by setAngle, allocatePoints and resetState. Moving the origin alone
		// does not clear it.
		if (!this.pointsValid)
		{
			this.model.transformPoints(this.origin, this.transform, this.worldPoints);
			this.pointsValid = true;
		}
		return this.worldPoints;
	}
	
	// Returns cached edge normals in world space
	public final Vec2[] getEdgeNormals()
	{
		if (!this.edgesValid)
		{
			if (!this.pointsValid)
			{
				this.getWorldPoints();
			}
			// A negative start index ends the edge list early; normals past it keep their old
			// values.
			for (int i = 0; i < this.edgeNormals.length && this.model.edgeIndices[i << 1] >= 0; ++i)
			{
				this.edgeNormals[i].setBetween(this.worldPoints[this.model.edgeIndices[i << 1]], this.worldPoints[this.model.edgeIndices[(i << 1) + 1]]);
				this.edgeNormals[i].normalize();
				this.edgeNormals[i].makePerpendicular();
			}
			this.edgesValid = true;
		}
		return this.edgeNormals;
	}
	
	public final int getAngle()
	{
		return this.angle;
	}
	
	public final Rotation getTransform()
	{
		return this.transform;
	}
	
	public final Vec2 getOrigin()
	{
		return this.origin;
	}
	
	public final Vec2 getVelocity()
	{
		return this.velocity;
	}
	
	public final void setAngle(final int angle)
	{
		// Any angle change also wakes a frozen body.
		this.angle = SineTable.wrapPhase(angle);
		this.transform.setAngle(this.angle);
		this.pointsValid = false;
		this.edgesValid = false;
		this.frozen = false;
	}
	
	public final void setOrigin(final Vec2 newPos)
	{
		// Stored by reference, and cached world points are not invalidated.
		this.origin = newPos;
	}
	
	public final void applyImpulse(final Vec2 force)
	{
		if (this.active && !this.frozen)
		{
			this.velocity.addScaled(force, PhysicsWorld.timeStep);
		}
	}
	
	// Applies a force at a point relative to the body
	// Modifies velocity (linear) and spin (angular)
	public final void applyForceAtPoint(final Vec2 force, final Vec2 point)
	{
		if (!this.active || this.frozen)
		{
			return;
		}
		if (this.rotatable)
		{
			// Torque is the cross product of point and force, computed in long to avoid int
			// overflow, then scaled by inverse inertia. Each shift drops 12 fraction bits. Spin is
			// subtracted because advance decreases the angle by spin.
			this.spin -= (int)((point.x * (long)force.y - point.y * (long)force.x >> 12) * this.model.inverseInertia >> 12);
		}
		// Inverse mass carries 24 fraction bits: with inverseMass = 1 << 24, a force of 4096 (1.0)
		// adds 4096 to velocity.
		this.velocity.x += (int)(this.model.inverseMass * force.x >> 24);
		this.velocity.y += (int)(this.model.inverseMass * force.y >> 24);
	}
	
	// Applies the opposite of a force at a point relative to the body
	final void applyReverseForceAtPoint(final Vec2 force, final Vec2 point)
	{
		if (!this.active || this.frozen)
		{
			return;
		}
		if (this.rotatable)
		{
			// Mirror of applyForceAtPoint with every sign flipped.
			this.spin += (int)((point.x * (long)force.y - point.y * (long)force.x >> 12) * this.model.inverseInertia >> 12);
		}
		this.velocity.x += (int)(-this.model.inverseMass * force.x >> 24);
		this.velocity.y += (int)(-this.model.inverseMass * force.y >> 24);
	}
	
	// Applies a force at a point to the accumulated impulse and spinOffset
	// Consumed by applyTimeStep()
	public final void applyTorqueForce(final Vec2 force, final Vec2 point)
	{
		// Touches only the accumulated terms, so the correction moves the body once in
		// applyTimeStep without changing its velocity.
		if (!this.active || this.frozen)
		{
			return;
		}
		if (this.rotatable)
		{
			this.spinOffset -= (int)((point.x * (long)force.y - point.y * (long)force.x >> 12) * this.model.inverseInertia >> 12);
		}
		this.impulse.x += (int)(this.model.inverseMass * force.x >> 24);
		this.impulse.y += (int)(this.model.inverseMass * force.y >> 24);
	}
	
	// Applies the reverse accumulated force
	// Counterpart to applyTorqueForce()
	final void applyTorqueReverse(final Vec2 force, final Vec2 point)
	{
		if (!this.active || this.frozen)
		{
			return;
		}
		if (this.rotatable)
		{
			this.spinOffset += (int)((point.x * (long)force.y - point.y * (long)force.x >> 12) * this.model.inverseInertia >> 12);
		}
		this.impulse.x += (int)(-this.model.inverseMass * force.x >> 24);
		this.impulse.y += (int)(-this.model.inverseMass * force.y >> 24);
	}
	
	// Applies a force to the linear velocity only
	public final void applyDrag(final Vec2 force)
	{
		if (!this.active || this.frozen)
		{
			return;
		}
		this.velocity.x += (int)(this.model.inverseMass * force.x >> 24);
		this.velocity.y += (int)(this.model.inverseMass * force.y >> 24);
	}
	
	// Reduces angular velocity by the model's inverse inertia times the given amount
	public final void applySpinDamping(final int dt)
	{
		if (this.active && this.rotatable && !this.frozen)
		{
			// Inverse inertia times dt, with 12 fraction bits dropped.
			this.spin -= (int)(this.model.inverseInertia * dt >> 12);
		}
	}
	
	// Integrates positional velocity (origin += velocity * dt)
	// and rotational velocity (angle -= spin * dt)
	public final void advance(final int dt)
	{
		if (!this.active || this.frozen)
		{
			return;
		}
		this.origin.addScaled(this.velocity, dt);
		// dt is 12-bit fixed point: spin 4096 over dt 2048 (0.5) turns the angle back by 2048.
		this.setAngle(this.angle - (int)(this.spin * (long)dt >> 12));
	}
	
	// Applies the accumulated impulse and spinOffset over the time step, then clears them
	public final void applyTimeStep(final int dt)
	{
		if (!this.active || this.frozen)
		{
			return;
		}
		// Uses the shared scratch vector, which updateBoundsFor also overwrites.
		PhysicsBody.scratchVector.x = this.impulse.x;
		PhysicsBody.scratchVector.y = this.impulse.y;
		PhysicsBody.scratchVector.scale(dt);
		this.origin.x += PhysicsBody.scratchVector.x;
		this.origin.y += PhysicsBody.scratchVector.y;
		this.setAngle(this.angle - (int)(this.spinOffset * (long)dt >> 12));
		// Cleared after use, so each correction applies to one step only.
		this.spinOffset = 0;
		this.impulse.set(0, 0);
	}
	
	// Recomputes world space AABB including translation to end position
	// Also fills pointOffsets with each vertex's displacement over the step
	protected final void updateBounds(final int dt)
	{
		// The box starts at the first point, then each part widens it with both current and
		// end-of-step vertices, giving a swept bound.
		final Vec2[] points = this.getWorldPoints();
		final int firstX = points[0].x;
		this.minX = firstX;
		this.maxX = firstX;
		final int firstY = points[0].y;
		this.minY = firstY;
		this.maxY = firstY;
		if (this.model instanceof CompoundShape)
		{
			final CompoundShape compound = (CompoundShape) this.model;
			for (int i = 0; i < compound.parts.length; ++i)
			{
				// Part points sit consecutively in the body's arrays, starting at each part's
				// offset.
				this.updateBoundsFor(compound.parts[i], compound.partOffsets[i], dt);
			}
		}
		else
		{
			this.updateBoundsFor(this.model, 0, dt);
		}
	}
	
	// Computes AABB for a model subrange
	// Includes where each vertex will be after the step
	private final void updateBoundsFor(final Shape model, final int startIndex, final int dt)
	{
		final Vec2[] points = this.getWorldPoints();
		// Multi-point shapes predict every vertex at the end angle and end origin. A single-point
		// shape is treated as a circle of the model's radius.
		if (model.points.length > 1)
		{
			final int endAngle = SineTable.wrapPhase(this.angle - (int)(this.spin * (long)dt >> 12));
			PhysicsBody.scratchTransform.setAngle(endAngle);
			final Vec2[] modelPoints = model.points;
			// endOrigin is the static scratch vector, not a fresh one.
			final Vec2 endOrigin = PhysicsBody.scratchVector;
			endOrigin.x = this.origin.x;
			endOrigin.y = this.origin.y;
			endOrigin.addScaled(this.velocity, dt);
			for (int i = 0; i < model.points.length; ++i)
			{
				PhysicsBody.scratchTransform.apply(modelPoints[i], this.pointOffsets[startIndex + i]);
				this.pointOffsets[startIndex + i].x += endOrigin.x;
				this.pointOffsets[startIndex + i].y += endOrigin.y;
				// Each offset becomes the vertex's end position minus its current position.
				this.pointOffsets[startIndex + i].subtract(points[startIndex + i]);
			}
			final int endIndex = startIndex + model.points.length;
			for (int j = startIndex; j < endIndex; ++j)
			{
				if (this.minX > points[j].x)
				{
					this.minX = points[j].x;
				}
				if (this.maxX < points[j].x)
				{
					this.maxX = points[j].x;
				}
				if (this.minY > points[j].y)
				{
					this.minY = points[j].y;
				}
				if (this.maxY < points[j].y)
				{
					this.maxY = points[j].y;
				}
				if (this.minX > points[j].x + this.pointOffsets[j].x)
				{
					this.minX = points[j].x + this.pointOffsets[j].x;
				}
				if (this.maxX < points[j].x + this.pointOffsets[j].x)
				{
					this.maxX = points[j].x + this.pointOffsets[j].x;
				}
				if (this.minY > points[j].y + this.pointOffsets[j].y)
				{
					this.minY = points[j].y + this.pointOffsets[j].y;
				}
				if (this.maxY < points[j].y + this.pointOffsets[j].y)
				{
					this.maxY = points[j].y + this.pointOffsets[j].y;
				}
			}
			return;
		}
		final int offsetX = (int)(this.velocity.x * (long)dt) >> 12;
		final int offsetY = (int)(this.velocity.y * (long)dt) >> 12;
		if (this.minX > this.origin.x - model.radius)
		{
			this.minX = this.origin.x - model.radius;
		}
		if (this.maxX < this.origin.x + model.radius)
		{
			this.maxX = this.origin.x + model.radius;
		}
		if (this.minY > this.origin.y - model.radius)
		{
			this.minY = this.origin.y - model.radius;
		}
		if (this.maxY < this.origin.y + model.radius)
		{
			this.maxY = this.origin.y + model.radius;
		}
		if (this.minX > this.origin.x - model.radius + offsetX)
		{
			this.minX = this.origin.x - model.radius + offsetX;
		}
		if (this.maxX < this.origin.x + model.radius + offsetX)
		{
			this.maxX = this.origin.x + model.radius + offsetX;
		}
		if (this.minY > this.origin.y - model.radius + offsetY)
		{
			this.minY = this.origin.y - model.radius + offsetY;
		}
		if (this.maxY < this.origin.y + model.radius + offsetY)
		{
			this.maxY = this.origin.y + model.radius + offsetY;
		}
		// For a circle the single offset is just velocity times dt.
		this.pointOffsets[startIndex].x = this.velocity.x;
		this.pointOffsets[startIndex].y = this.velocity.y;
		this.pointOffsets[startIndex].scale(dt);
	}
	
	// Scales linear and angular velocity by fixed-point factors
	// Factors of 4096 (1.0) or more leave the value unchanged
	protected final void scaleMotion(final int positionScale, final int angularScale)
	{
		// A factor of 2048 halves the value; 4096 or more leaves it unchanged, so this can only
		// damp.
		if (positionScale < 4096)
		{
			this.velocity.scale(positionScale);
		}
		if (angularScale < 4096)
		{
			this.spin = (int)(this.spin * (long)angularScale) >> 12;
		}
	}
	
	// Releases all effects from this body and returns them to the pool
	protected final void releaseEffects()
	{
		for (int i = 0; i < this.effectCount; ++i)
		{
			// Contacts already pooled, or that no longer fit in the pool, are only dropped from
			// this body. Each slot is nulled so the finders stop at the first null.
			if (!this.effects[i].inPool && PhysicsWorld.contactPoolSize < PhysicsWorld.contactPool.length)
			{
				PhysicsWorld.contactPool[PhysicsWorld.contactPoolSize++] = this.effects[i];
				this.effects[i].inPool = true;
			}
			this.effects[i] = null;
		}
		this.effectCount = 0;
	}
	
	// Registers a new effect reference
	// Max of 8 per body; overflows are ignored silently
	protected final void addEffect(final Contact effect)
	{
		// The limit matches the 8-slot array made in the constructors.
		if (this.effectCount < 8)
		{
			this.effects[this.effectCount] = effect;
			++this.effectCount;
		}
	}
	
	// Locates an effect between this body and another
	// Returns null if not found
	protected final Contact findEffectWith(final PhysicsBody other)
	{
		// Stops at the first empty slot and returns the first contact with other on either side.
		for (int i = 0; i < this.effects.length && this.effects[i] != null; ++i)
		{
			if (this.effects[i].bodyB == other || this.effects[i].bodyA == other)
			{
				return this.effects[i];
			}
		}
		return null;
	}
	
	// Finds an effect by pair and slot indices
	// Checks for symmetrical matches depending on effect side (A/B)
	protected final Contact findEffect(final int pointIndex, final PhysicsBody other, final int slotIndex)
	{
		for (int i = 0; i < this.effects.length && this.effects[i] != null; ++i)
		{
			// Matches the pair in either orientation, with the point and slot indices swapped to
			// match.
			if ((this.effects[i].bodyB == other && this.effects[i].indexB == slotIndex && this.effects[i].indexA == pointIndex) || (this.effects[i].bodyA == other && this.effects[i].indexA == slotIndex && this.effects[i].indexB == pointIndex))
			{
				return this.effects[i];
			}
		}
		return null;
	}
	
	public final void setActive(final boolean active)
	{
		this.active = active;
	}
	
	
	
	static
	{
		// Shared by all bodies, so bound and step updates must not run concurrently.
		PhysicsBody.scratchVector = new Vec2();
		PhysicsBody.scratchTransform = new Rotation();
	}
}
