/**
 * Represents one ball with a type, a colour and a 24.8 fixed-point position. While state is 0,
 * move() carries it along one of four entry paths chosen by direction: straight until a turn line,
 * then diagonally. Board sets state to 1 once the ball is stored in a lane. Each frame, smooth()
 * must run before render(): smooth saves the true position and, if a placed piece moved since its
 * last draw, shifts it to a midpoint, and render draws it and restores the saved position.
 */
public final class Piece
{
	//Piece properties
	public int type = 0;
	public int colour = 0;
	public int index = 0;

	//Sprite variables
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int order = 0;
	public boolean visible = false;

	//Motion variables
	public int state	= 0; //0 = Moving, 1 = Placed in a lane
	public int direction = 0;
	public boolean turned = false;
	
	public int oldX = 0;
	public int oldY = 0;
	public int savedX = 0;
	public int savedY = 0;
	public int side = 0;
	public int oldSide = 0;
	public int smoothCount = 0;

	public Piece()
	{
	}

	public Piece(int type, int direction)
	{
		this.type 		= type;
		this.direction 	= direction;
		this.width		= 8;
		this.height		= 8;
		switch (type)
		{
		case 0	: colour = 0x79e900; break;
		case 1	: colour = 0x0264e9; break;
		case 2	: colour = 0xfeb300; break;
		case 3	: colour = 0xe30409; break;
		case 4	: colour = 0xff00ba; break;
		case 5	: colour = 0x9300fe; break;
		case 6	: colour = 0x00fff6; break;
		case 7	: colour = 0x9dd30a; break;
		case 16	: colour = 0x000000; break;
		case 17	: colour = 0xfface7; break;
		}
		if (direction == 0)
		{
			// Direction 0 starts at pixel (8, 70); the other directions start at the positions
			// below, each shifted right by 8 bits.
			this.x	= 2048;
			this.y	= 17920;
		}
		else if (direction == 1)
		{
			this.x	= 30720;
			this.y	= 28416;
		}
		else if (direction == 2)
		{
			this.x	= 21504;
			this.y	= 13824;
		}
		else if (direction == 3)
		{
			this.x	= 14592;
			this.y	= 32000;
		}
	}

	public final void move()
	{
		if (this.state == 0)
		{
			if (this.direction == 0)
			{
				// Direction 0 moves down until y passes pixel 110, then moves right by step and up
				// by 0.4*step each call. For example, step 2 gives y -= 204 units.
				if (!turned && y >> 8 <= 110)
				{
					this.y += GameCanvas.step << 8;
				}
				else
				{
					turned = true;
					this.x += GameCanvas.step << 8;
					this.y -= (GameCanvas.step * 4 << 8) / 10;
				}
			}
			else if (this.direction == 1)
			{
				if (!turned && y >> 8 >= 74)
				{
					this.y -= GameCanvas.step << 8;
				}
				else
				{
					turned = true;
					this.x -= GameCanvas.step << 8;
					this.y += (GameCanvas.step * 4 << 8) / 10;
				}
			}
			else if (this.direction == 2)
			{
				// Directions 2 and 3 turn on an x limit instead and then drift sideways at
				// 0.7*step.
				if (!turned && x >> 8 >= 45)
				{
					this.x -= GameCanvas.step << 8;
				}
				else
				{
					turned = true;
					this.y += GameCanvas.step << 8;
					this.x += (GameCanvas.step * 7 << 8) / 10;
				}
			}
			else if (this.direction == 3)
			{
				if (!turned && x >> 8 <= 91)
				{
					this.x += GameCanvas.step << 8;
				}
				else
				{
					turned = true;
					this.y -= GameCanvas.step << 8;
					this.x -= (GameCanvas.step * 7 << 8) / 10;
				}
			}
		}
	}

	public final void smooth()
	{
		this.savedX = this.x;
		this.savedY = this.y;
		// Only placed pieces that moved since the last render() are averaged, and only once,
		// because smoothCount blocks a repeat until render() resets it.
		if (state == 1 && (this.oldX != this.x || this.oldY != this.y))
		{
			if (smoothCount == 0)
			{
				this.x = (Math.abs(this.x + this.oldX) / 2);
				this.y = (Math.abs(this.y + this.oldY) / 2) + ((this.x - this.oldX) / 2);
				if ((this.oldSide == 3 && this.side == 1) || (this.oldSide == 1 && this.side == 3))
				{
					// Moving between sides 1 and 3 mirrors the draw order around 25.
					this.order = 50 - this.order;
				}
			}
			smoothCount ++;
		}
		this.oldSide = this.side;
	}

	public final void render()
	{
		if (this.visible || this.state != 1)
		{
			// Clips to the play area, 128 by 140 pixels from y 20; a piece at (0, 0) is not drawn.
			GameCanvas.gfx.setClip(0, 20, 128, 140);
			if (this.x == 0 && this.y == 0) return;
			GameCanvas.gfx.setClip(((this.x) >> 8)-(this.width / 2), ((this.y) >> 8)-(this.height / 2), this.width, this.height);
			// The sheet holds one 8-pixel frame per type. Shifting it left by type*8 under an 8x8
			// clip shows that frame; for example, type 3 draws the sheet 24 pixels left.
			int offset = this.type * 8;
			GameCanvas.gfx.drawImage(GameCanvas.ballImage, ((this.x) >> 8)-(this.width / 2) - offset, ((this.y) >> 8)-(this.height / 2), 0);
			GameCanvas.gfx.setClip(0, 20, 128, 140);
		}
		if (smoothCount >= 1)
		{
			// Undoes the midpoint shift from smooth() so the next move or comparison uses the true
			// position.
			this.x = this.savedX;
			this.y = this.savedY;
			smoothCount = 0;
		}
		this.oldX = this.x;
		this.oldY = this.y;
	}
}
