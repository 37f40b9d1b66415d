/*
 * Drives PhysicsBody and its helpers through the calls the level code makes and checks each result
 * against worked fixed-point numbers. Several tests first set the shared PhysicsWorld.timeStep,
 * since impulses, step moves and bounds scale with it. Boxes of mass 1.0 keep inverse mass at
 * exactly 1.0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

// The physics engine as the game's level code calls it; 4096 = 1.0
public class PhysicsBodyTest
{
	private static final int ONE = 4096;
	private static final int QUARTER_TURN = SineTable.FULL_TURN / 4;
	
	// A box of mass 1.0 around its centre, half width w and half height h (whole units)
	private static Shape box(final int w, final int h)
	{
		// Corners run counter-clockwise with y up, so edge 0 is the bottom side and edge i joins
		// corner i to corner i + 1.
		return new Shape(new Vec2[] { new Vec2(-w * ONE, -h * ONE), new Vec2(w * ONE, -h * ONE), new Vec2(w * ONE, h * ONE), new Vec2(-w * ONE, h * ONE) }, ONE);
	}
	
	private static void assertNear(final int x, final int y, final Vec2 v, final int tolerance)
	{
		assertTrue("(" + v.x + ", " + v.y + ") is not (" + x + ", " + y + ")", Math.abs(v.x - x) <= tolerance && Math.abs(v.y - y) <= tolerance);
	}
	
	private static void assertBox(final PhysicsBody body, final int minX, final int maxX, final int minY, final int maxY)
	{
		// Bounds are fixed point, compared with whole units and 2 raw units of slack for rounding.
		assertEquals(minX * ONE, body.minX, 2);
		assertEquals(maxX * ONE, body.maxX, 2);
		assertEquals(minY * ONE, body.minY, 2);
		assertEquals(maxY * ONE, body.maxY, 2);
	}
	
	@Test
	public void worldPointsAndEdgeNormalsFollowTheAngle()
	{
		final Shape square = box(10, 10);
		// The origin is given in whole units: (100, 50) here is (100 × 4096, 50 × 4096) in the
		// world, as the corner checks assume.
		final PhysicsBody body = new PhysicsBody(100, 50, square, true);
		body.setAngle(QUARTER_TURN);
		// (10, -10) turned a quarter counter-clockwise is (10, 10)
		assertNear(110 * ONE, 60 * ONE, body.getWorldPoints()[1], 2);
		// Corner 3, (-10, 10), turns to (-10, -10), so it sits at (90, 40).
		assertNear(90 * ONE, 40 * ONE, body.getWorldPoints()[3], 2);
		// The first edge now runs up the right side: its normal points right
		assertNear(ONE, 0, body.getEdgeNormals()[0], 2);
		final Vec2 out = new Vec2();
		body.transformInto(square.points[1], out);
		assertNear(out.x, out.y, body.transform(square.points[1]), 0);
		assertNear(out.x, out.y, body.getWorldPoints()[1], 0);
	}
	
	@Test
	public void forcesImpulsesAndStepsMoveTheBody()
	{
		PhysicsWorld.timeStep = ONE / 2;
		final PhysicsBody body = new PhysicsBody(0, 0, box(10, 10), true);
		// Mass 1.0 and a half-second step: the impulse (4, 0) adds 4 × 0.5 = 2 to the velocity,
		// while the drag (0, 1) is added in full.
		body.applyImpulse(new Vec2(4 * ONE, 0));
		assertNear(2 * ONE, 0, body.getVelocity(), 0);
		body.applyDrag(new Vec2(0, ONE));
		assertNear(2 * ONE, ONE, body.getVelocity(), 0);
		// Pushed right above the centre (y up): it turns clockwise, which is a positive spin
		body.applyForceAtPoint(new Vec2(ONE, 0), new Vec2(0, 10 * ONE));
		// The push adds its full (1, 0) to the velocity, so (2, 1) becomes (3, 1).
		assertNear(3 * ONE, ONE, body.getVelocity(), 0);
		final int spin = body.spin;
		assertTrue(spin > 0);
		body.applySpinDamping(ONE);
		assertEquals(spin - body.getModel().inverseInertia, body.spin);
		body.scaleMotion(ONE / 2, ONE);
		// The first factor halves the velocity to (1.5, 0.5); the second, 1.0, keeps the spin,
		// which the check after setRotatable relies on.
		assertNear(3 * ONE / 2, ONE / 2, body.getVelocity(), 0);
		body.advance(2 * ONE);
		// Advancing by 2.0 moves the origin by velocity × 2 = (3, 1) and turns the angle by -2 ×
		// spin, wrapped into [0, FULL_TURN).
		assertNear(3 * ONE, ONE, body.getOrigin(), 0);
		assertEquals(SineTable.wrapPhase(-2 * body.spin), body.getAngle());
		// Not rotatable, a push moves it but leaves its spin
		body.setRotatable(false);
		body.applyForceAtPoint(new Vec2(ONE, 0), new Vec2(0, 10 * ONE));
		assertEquals(spin - body.getModel().inverseInertia, body.spin);
		
		final PhysicsBody still = new PhysicsBody(0, 0, box(10, 10), true);
		// A torque force leaves the velocity alone and acts at the next applyTimeStep: over 2.0,
		// (1, 0) shifts the origin to (2, 0) and the clockwise turn puts the angle above three
		// quarter turns.
		still.applyTorqueForce(new Vec2(ONE, 0), new Vec2(0, 10 * ONE));
		assertNear(0, 0, still.getVelocity(), 0);
		still.applyTimeStep(2 * ONE);
		assertNear(2 * ONE, 0, still.getOrigin(), 0);
		final int angle = still.getAngle();
		assertTrue(angle > QUARTER_TURN * 3);
		// Consumed, then cleared
		still.applyTimeStep(2 * ONE);
		assertNear(2 * ONE, 0, still.getOrigin(), 0);
		assertEquals(angle, still.getAngle());
	}
	
	@Test
	public void inactiveAndFrozenBodiesIgnoreForces()
	{
		PhysicsWorld.timeStep = ONE;
		final PhysicsBody inactive = new PhysicsBody(0, 0, box(1, 1), true);
		inactive.setActive(false);
		final PhysicsBody frozen = new PhysicsBody(0, 0, box(1, 1), false);
		// Built with false the body is frozen, and setActive(true) does not thaw it.
		frozen.setActive(true);
		final PhysicsBody[] bodies = { inactive, frozen };
		for (int i = 0; i < bodies.length; ++i)
		{
			bodies[i].applyImpulse(new Vec2(ONE, 0));
			bodies[i].applyForceAtPoint(new Vec2(ONE, 0), new Vec2(0, ONE));
			bodies[i].applyDrag(new Vec2(ONE, 0));
			assertNear(0, 0, bodies[i].getVelocity(), 0);
			assertEquals(0, bodies[i].spin);
		}
		// Setting the angle thaws a frozen body
		frozen.setAngle(0);
		frozen.applyImpulse(new Vec2(ONE, 0));
		assertNear(ONE, 0, frozen.getVelocity(), 0);
	}
	
	@Test
	public void boundsHoldTheBodyNowAndAfterTheStep()
	{
		PhysicsWorld.timeStep = ONE;
		final PhysicsBody polygon = new PhysicsBody(100, 50, box(10, 10), true);
		polygon.getVelocity().set(20 * ONE, 0);
		// Bounds cover the body now and after one step: x spans 90 to 110 now and 110 to 130 after
		// moving 20, so 90 to 130.
		polygon.resetState();
		assertBox(polygon, 90, 130, 40, 60);
		
		final PhysicsBody circle = new PhysicsBody(0, 0, new Shape(5 * ONE, ONE), true);
		circle.getVelocity().set(0, 10 * ONE);
		circle.resetState();
		assertBox(circle, -5, 5, -5, 15);
		
		// A circle first, then a wide box: the box's edges are shifted past the circle's point
		final CompoundShape both = new CompoundShape(new Shape[] { new Shape(10 * ONE, ONE), box(20, 5) });
		final PhysicsBody compound = new PhysicsBody(0, 0, both, true);
		compound.resetState();
		// x comes from the box's half width 20 and y from the circle's radius 10.
		assertBox(compound, -20, 20, -10, 10);
		assertEquals(4, compound.getEdgeNormals().length);
		// Only the box has edges, so there are four normals; the first, on the bottom edge, points
		// down.
		assertNear(0, -ONE, compound.getEdgeNormals()[0], 2);
		// Its mass is the sum of the parts'
		assertEquals((1L << 36) / (2 * ONE), both.inverseMass);
	}
	
	// One body of level data: version, [legacy int], origin, velocity, angle, spin, shape index, flags, mass, [attachment], then an end mark
	private static byte[] levelData(final int version, final int flags) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(version);
		if (version < 1280)
		{
			out.writeInt(77);
		}
		out.writeInt(3 * ONE);
		out.writeInt(4 * ONE);
		out.writeInt(ONE);
		out.writeInt(0);
		out.writeInt(QUARTER_TURN);
		out.writeInt(0);
		// Shape index 1 picks the circle, the second shape registered.
		out.writeByte(1);
		out.writeByte(flags);
		out.writeShort(500);
		if (version > 1536)
		{
			// writeUTF puts a 2-byte length before the 10 characters, 12 bytes that skipAttachment
			// reads past.
			out.writeUTF("attachment");
		}
		// The test reads this end mark back to show fromStream took exactly one body's bytes.
		out.writeInt(-1);
		return bytes.toByteArray();
	}
	
	// Counts the attachments made and copied
	private static final class CountingAttachment implements Attachment
	{
		/**
		 * Static, so the counts cover every attachment fromStream and copy make; the tests reset
		 * them before counting.
		 */
		static int made;
		static int copied;
		
		public Attachment instantiate()
		{
			++CountingAttachment.made;
			return new CountingAttachment();
		}
		
		public Attachment copy()
		{
			++CountingAttachment.copied;
			return new CountingAttachment();
		}
	}
	
	@Test
	public void bodiesAreReadFromLevelDataOfEachVersion() throws IOException
	{
		final ObjectRegistry registry = new ObjectRegistry();
		final Shape circle = new Shape(ONE, ONE);
		registry.register(box(1, 1));
		registry.register(circle);
		// One version per layout: 1024 has the legacy int, 1300 neither extra, 1600 the attachment
		// string.
		final int[] versions = { 1024, 1300, 1600 };
		CountingAttachment.made = 0;
		for (int i = 0; i < versions.length; ++i)
		{
			final LevelFile level = new LevelFile(new ByteArrayInputStream(levelData(versions[i], 0x1 | 0x4)));
			final PhysicsBody body = PhysicsBody.fromStream(level, registry.getObjects(), new CountingAttachment());
			assertEquals(-1, level.readInt());
			assertSame(circle, body.getModel());
			assertNear(3 * ONE, 4 * ONE, body.getOrigin(), 0);
			assertNear(ONE, 0, body.getVelocity(), 0);
			assertEquals(QUARTER_TURN, body.getAngle());
			assertEquals(500, body.mass);
			// Flags 0x1 | 0x4 give a body that is active and drawable but not collidable.
			assertTrue(body.active && !body.collidable && body.drawable);
		}
		// Only the 1600 data makes an attachment, by instantiate on the one passed in.
		assertEquals(1, CountingAttachment.made);
		
		// Flag 0x2 (rotatable) off: forces do not turn it; 0x8: not drawn
		final PhysicsBody notRotatable = PhysicsBody.fromStream(new LevelFile(new ByteArrayInputStream(levelData(1600, 0x1 | 0x8))), registry.getObjects(), new CountingAttachment());
		assertTrue(notRotatable.collidable && !notRotatable.drawable);
		notRotatable.applyForceAtPoint(new Vec2(ONE, 0), new Vec2(0, ONE));
		assertEquals(0, notRotatable.spin);
		
		CountingAttachment.copied = 0;
		final PhysicsBody copy = notRotatable.copy();
		assertEquals(1, CountingAttachment.copied);
		assertNear(3 * ONE, 4 * ONE, copy.getOrigin(), 0);
		assertEquals(QUARTER_TURN, copy.getAngle());
		assertTrue(copy.collidable && !copy.drawable);
		
		final byte[] data = levelData(1600, 0);
		// Dropping the last 8 bytes removes the 4-byte end mark and 4 of the attachment string's
		// 12, so reading the body runs out and must throw.
		final byte[] cut = new byte[data.length - 8];
		System.arraycopy(data, 0, cut, 0, cut.length);
		assertThrows(RuntimeException.class, () -> PhysicsBody.fromStream(new LevelFile(new ByteArrayInputStream(cut)), registry.getObjects(), null));
	}
	
	@Test
	public void contactsAreFoundFromEitherSideAndReturnedToThePool()
	{
		final PhysicsBody a = new PhysicsBody(0, 0, box(1, 1), true);
		final PhysicsBody b = new PhysicsBody(5, 0, box(1, 1), true);
		final Contact contact = new Contact(a, b, 1, 2);
		a.addEffect(contact);
		b.addEffect(contact);
		// A contact is found from either body, each side giving its own index first; swapped
		// indices find nothing.
		assertSame(contact, a.findEffectWith(b));
		assertSame(contact, a.findEffect(1, b, 2));
		assertSame(contact, b.findEffect(2, a, 1));
		assertNull(a.findEffect(2, b, 1));
		for (int i = 0; i < 8; ++i)
		{
			a.addEffect(new Contact(a, new PhysicsBody(9, 9, box(1, 1), true), i, i));
		}
		final PhysicsBody ninth = new PhysicsBody(9, 9, box(1, 1), true);
		a.addEffect(new Contact(a, ninth, 0, 0));
		assertNull(a.findEffectWith(ninth));
		
		// The pool is static and shared, so it is emptied to count only this test's contacts.
		PhysicsWorld.contactPoolSize = 0;
		a.releaseEffects();
		b.releaseEffects();
		// Both bodies held the shared contact, yet the pool grows by eight in all, the shared one
		// first and marked inPool.
		assertEquals(8, PhysicsWorld.contactPoolSize);
		assertTrue(contact.inPool);
		assertSame(contact, PhysicsWorld.contactPool[0]);
		assertNull(a.findEffectWith(b));
	}
	
	@Test
	public void registryIndexesInOrderAndKeepsTheIndex()
	{
		final ObjectRegistry registry = new ObjectRegistry();
		final Shape first = box(1, 1);
		final Shape second = new Shape(ONE, ONE);
		registry.register(first);
		registry.register(second);
		registry.register(first);
		assertEquals(0, first.registryIndex);
		assertEquals(1, second.registryIndex);
		assertEquals(2, registry.getObjects().size());
	}
	
	@Test
	public void fixedPointRules()
	{
		assertEquals(SineTable.FULL_TURN - 1, SineTable.wrapPhase(-1));
		assertEquals(5, SineTable.wrapPhase(3 * SineTable.FULL_TURN + 5));
		assertEquals(0, SineTable.wrapPhase(-3 * SineTable.FULL_TURN));
		final Vec2 zero = new Vec2();
		zero.normalize();
		assertNear(0, 0, zero, 0);
		final Vec2 v = new Vec2(3 * ONE, -4 * ONE);
		v.normalize();
		// (3, -4) has length 5, so it becomes (0.6, -0.8): 3 × 4096 / 5 = 2457 after truncation.
		assertNear(3 * ONE / 5, -4 * ONE / 5, v, 1);
		// velocityAt is the real velocity of a body point: a step of advance() moves a corner by it
		final PhysicsBody body = new PhysicsBody(0, 0, box(10, 10), true);
		body.spin = ONE;
		final Vec2 corner = new Vec2(body.getWorldPoints()[1]);
		final Vec2 velocity = new Vec2();
		body.velocityAt(corner, velocity);
		// 41 raw units is about 0.01, short enough that the corner's curved path stays near its
		// velocity line; 20 raw units of slack cover that and rounding.
		body.advance(41);
		final Vec2 moved = new Vec2();
		moved.setBetween(corner, body.getWorldPoints()[1]);
		velocity.scale(41);
		assertNear(velocity.x, velocity.y, moved, 20);
	}
}
