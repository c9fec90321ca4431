import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cell of the board: an empty cell, a dot (an end of a pair) or a step of a path
 */
public class
	Cell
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
	 * frame the animation frame (-1 an empty cell), stack the stack, pathState the path state (1
	 * released or idle, 2 being drawn, 3 joined, 4 and 5 lit, 6 another stack's path), direction
	 * the direction the path came in from (bit 0x4 right after a dot, -1 none), steps the steps
	 * since the release
	 */
	byte
		frame,
		stack,
		pathState = 1,
		direction = -1,
		steps;

	/**
	 * Constructor
	 */
	public Cell(int x, int y, int type, int stack, int frame)
	{
		this.x = x;
		this.y = y;
		this.type = (byte)type;
		this.stack = (byte)stack;
		this.frame = (byte)frame;
	}

	/**
	 * Read a saved cell
	 */
	public Cell(DataInputStream dis) throws IOException
	{
		x = dis.readShort();
		y = dis.readShort();
		type = dis.readByte();
		frame = dis.readByte();
		stack = dis.readByte();
		pathState = dis.readByte();
		direction = dis.readByte();
		steps = dis.readByte();
	}

	/**
	 * Save the cell, in the order the reading constructor takes it
	 */
	public final void
		write(DataOutputStream dos) throws IOException
	{
		dos.writeShort(x);
		dos.writeShort(y);
		dos.writeByte(type);
		dos.writeByte(frame);
		dos.writeByte(stack);
		dos.writeByte(pathState);
		dos.writeByte(direction);
		dos.writeByte(steps);
	}

	/**
	 * Is the cell a dot
	 */
	public final boolean
		isDot()
	{
		return type == 1;
	}

	/**
	 * Make the cell an empty board cell again
	 */
	public final void
		clear()
	{
		type = 0;
		frame = -1;
		stack = 0;
		pathState = 1;
		direction = -1;
		steps = 0;
	}

	/**
	 * One animation step: a released path cell runs its frame up to 6 and then empties, within 7
	 * steps; any other path cell runs its frame down to 0. Dots and empty cells stay.
	 */
	public final void
		animate()
	{
		if (type == 1 || frame == -1) {
			return;
		}
		if (pathState == 1) {
			if (frame < 6 && steps++ < 6) {
				frame++;
			} else {
				clear();
			}
		} else if (frame > 0) {
			frame--;
		}
	}
}
