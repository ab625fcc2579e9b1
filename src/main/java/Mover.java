/**
 * Particle that steers to GameCanvas.collectBox, in the same 24.8 fixed point as Piece.
 */
public final class Mover
{
	/**
	 * Position in 24.8 fixed point.
	 */
	public int x;
	public int y;
	/**
	 * Velocity added each update(), in the same units.
	 */
	public int xv;
	public int yv;
	/**
	 * Target velocity that steerToward() eases xv and yv toward.
	 */
	public int tXV;
	public int tYV;
	public int ballType;

	public Mover(int x, int y, int ballType, int kind)
	{
		this.x		= x;
		this.y		= y;
		this.ballType	= ballType;
		// A random sign and one of four starting pairs. For example, case 2 with sign 1 gives yv
		// -768, which moves the particle 3 pixels up per update.
		int direction = GameCanvas.randomRange(0, 1) == 0 ? -1 : 1;
		switch (GameCanvas.randomRange(0, 3))
		{
			case 0:
				this.xv		= (-640 * direction);
				this.yv		= (384  * direction);
				break;
			case 1:
				this.xv		= (640  * direction);
				this.yv		= (384  * direction);
				break;
			case 2:
				this.xv		= (0);
				this.yv		= (-768 * direction);
				break;
			case 3:
				this.xv		= (384  * direction);
				this.yv		= (0);
				break;
		}
	}

	/**
	 * Steers along the axis with the larger gap. distance is x-ax, or ay-y, so it is positive when
	 * the target lies left or below. tXV is only ever set at or below 0 and tYV at or above 0.
	 */
	private void steerToward(int ax, int ay)
	{
		int distance 	= 0;
		boolean alongX = Math.abs(ax-this.x) > Math.abs(ay-this.y);
		if (alongX)
		{
			distance = this.x-ax;
		}
		else
		{
			distance = ay-this.y;
		}
		// Speed on the main axis rises as the gap shrinks: 5 pixels per update beyond 70, then
		// 7.5, 8, 9.5 and 12 pixels.
		if (distance >> 8 > 70)
		{
			if (alongX)	tXV = -1280;
			else  	tYV = 1280;
		}
		else if (distance >> 8 > 35)
		{
			if (alongX)
			{
				tXV = -1920;
			}
			else
			{
				tYV = 1920;
			}
		}
		else if (distance >> 8 > 17)
		{
			if (alongX)
			{
				tXV = -2048;
			}
			else
			{
				tYV = 2048;
			}
		}
		else if (distance >> 8 > 8)
		{
			if (alongX)
			{
				tXV = -2432;
			}
			else
			{
				tYV = 2432;
			}
		}
		else
		{
			if (alongX)
			{
				tXV = -3072;
			}
			else
			{
				tYV = 3072;
			}
		}
		try
		{
			if (alongX)
			{
				// The cross axis gets the gap divided by the number of updates left. For example,
				// a 100-pixel x gap at -1280 gives 20 updates, so a 20-pixel y gap yields tYV 256,
				// or 1 pixel per update.
				if ((ay-this.y) == 0)			tYV = 0;
				else if (distance / tXV != 0)	tYV = Math.abs(((ay-this.y) / (distance / tXV)));
				else						tYV = Math.abs((ay-this.y));
			}
			else
			{
				if ((ax-this.x) == 0)			tXV = 0;
				else if (distance / tYV != 0)	tXV = -Math.abs(((ax-this.x) / (distance / tYV)));
				else						tXV = -Math.abs((ax-this.x));
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		// Each velocity moves only 64 units, a quarter pixel, per update, which keeps turns
		// gradual.
		if (this.xv > tXV)
			this.xv -= 64;
		else if (this.xv < tXV)
			this.xv += 64;

		if (this.yv > tYV)
			this.yv -= 64;
		else if (this.yv < tYV)
			this.yv += 64;
	}

	public final boolean inside(int[] box)
	{
		int lx 	= this.x >> 8;
		int ly 	= this.y >> 8;
		if (lx > box[0] && lx < box[2] && ly > box[1] && ly < box[3]){
			return true;
		}	else{
			return false;
		}
	}

	public final void update()
	{
		// The target is the pixel point (10, 5) inside collectBox, converted to fixed point.
		this.steerToward(((GameCanvas.collectBox[0] + 10) << 8), ((GameCanvas.collectBox[1] + 5) << 8));
		x += this.xv;
		y += this.yv;
	}

	/**
	 * The 4x4 clip sits at the particle's pixel; shifting the image left by ballType * 4 shows
	 * that ball type's frame.
	 */
	public final void draw()
	{
		int x1 = this.x >> 8;
		x1 	= x1 - (this.ballType * 4);
		int y1 = this.y >> 8;
		GameCanvas.gfx.setClip(x >> 8, y >> 8, 4, 4);
		GameCanvas.gfx.drawImage(GameCanvas.bombEffectImage, x1, y1, 0);
	}
}
