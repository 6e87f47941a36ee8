/*
 * Shared state for battle units and map actors: tile and pixel position, sprite id, facing, and
 * movement and selection flags, plus a default draw that subclasses extend.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base class of battle units and map actors.
 */
public class Combatant {

	// ************************************************
	// Variables
	// ************************************************

	public int col;
	public int row;
	public int pixelX;
	public int pixelY;
	public int frameIndex;

	public boolean airborne;
	public int imageId;

	public int moveStartTick = 0;

	public boolean friendly = false;
	public boolean mirrored = false;
	public boolean selected = false;

	public boolean visible = false;
	public boolean moving = false;
	public int frame = 0;

	// ************************************************
	// Constructor
	// ************************************************

	public Combatant() {
	}

	public Combatant(int mapX, int mapY, int actorId) {
		col = mapX;
		row = mapY;

		// The low 13 bits are the image id, and a value of 2 above them marks the actor airborne.
		imageId = actorId & 0x1FFF;
		airborne = actorId >> 13 == 2;

		pixelX = col * 16;
		pixelY = row * 16;

		// A random moveStartTick offsets each actor's animation timer.
		moveStartTick = GameCanvas.randomInt(5);
		visible = true;
	}

	// ************************************************
	// Methods
	// ************************************************

	public void draw(Graphics g, int offsetX, int offsetY, int[] clip) {
		// Mirrored sprites are shifted by 16 pixels, the same size used to turn tiles into pixel
		// positions.
		int avatarOffsetX = mirrored ? 16 : 0;
		GameCanvas.drawSprite(g, imageId, offsetX + avatarOffsetX, offsetY, mirrored, clip);
	}
}
