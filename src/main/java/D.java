import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cell of the board: an empty cell, a dot (an end of a pair) or a step of a path
 */
public class
	D
{
	int
		x,
		y;

	/**
	 * 1 for a dot, 0 for a board cell
	 */
	byte
		type;

	/**
	 * Z the animation frame (-1 an empty cell), I the stack, B the path state (1 released or
	 * idle, 2 being drawn, 3 joined, 4 and 5 lit, 6 another stack's path), C the direction the
	 * path came in from (bit 0x4 right after a dot, -1 none), D the steps since the release
	 */
	byte
		Z,
		I,
		B = 1,
		C = -1,
		D;

	/**
	 * Constructor
	 */
	public D(int x, int y, int type, int stack, int frame)
	{
		this.x = x;
		this.y = y;
		this.type = (byte)type;
		I = (byte)stack;
		Z = (byte)frame;
	}

	/**
	 * Read a saved cell
	 */
	public D(DataInputStream dis) throws IOException
	{
		x = dis.readShort();
		y = dis.readShort();
		type = dis.readByte();
		Z = dis.readByte();
		I = dis.readByte();
		B = dis.readByte();
		C = dis.readByte();
		D = dis.readByte();
	}

	/**
	 * Save the cell, in the order the reading constructor takes it
	 */
	public final void
		I(DataOutputStream dos) throws IOException
	{
		dos.writeShort(x);
		dos.writeShort(y);
		dos.writeByte(type);
		dos.writeByte(Z);
		dos.writeByte(I);
		dos.writeByte(B);
		dos.writeByte(C);
		dos.writeByte(D);
	}

	/**
	 * Is the cell a dot
	 */
	public final boolean
		Z()
	{
		return type == 1;
	}

	/**
	 * The image row: the cell's stack
	 */
	public final int
		C()
	{
		return I;
	}

	/**
	 * Make the cell an empty board cell again
	 */
	public final void
		I()
	{
		type = 0;
		Z = -1;
		I = 0;
		B = 1;
		C = -1;
		D = 0;
	}

	/**
	 * One animation step: a released path cell runs its frame up to 6 and then empties, within 7
	 * steps; any other path cell runs its frame down to 0. Dots and empty cells stay.
	 */
	public final void
		B()
	{
		if (type == 1 || Z == -1) {
			return;
		}
		if (B == 1) {
			if (Z < 6 && D++ < 6) {
				Z++;
			} else {
				I();
			}
		} else if (Z > 0) {
			Z--;
		}
	}
}
