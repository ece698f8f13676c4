/*
 * Holds a map character's position, facing and movement state, drawn from either a Sprite or a
 * plain Image. When a sprite exists, setX and setY write through to it and getX and getY read back
 * from it, so the sprite's position is the one reported; otherwise the private x and y are used.
 * move picks a speed and animation step from mode, turns the sprite to the frame for the direction
 * and, when asked, steps one speed's worth along that axis.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
    private int x, y;
    public byte mode;
    public byte speed;
    public byte direction;
    public byte previousDirection;
    public byte eventId;
    
    public Sprite sprite;
    public Image image;

    public Actor()
    {
    	sprite = null;
    	image = null;

        x = 0;
        y = 0;
        
        // reset sets x and y to 0 again and fills in the defaults below.
        reset();
    }
    
    public Actor(String spriteFile) throws IOException
    {
		sprite = new Sprite(spriteFile);
		image = null;
		reset();
	}
	public Actor(Image image)
	{
		// reset is skipped here, so mode and speed stay 0 and move neither steps nor animates.
		this.image = image;
	}

	public void reset()
	{
		setX(0);
		setY(0);
		speed = 4;
		// Mode 1 makes move stand still and mode 2 makes it walk.
		mode = 1;
		direction = 0;
		previousDirection = -1;
		eventId = 99;
	}
    
	public void paint(Graphics g, int posX, int posY, int anchor)
	{
		if (sprite != null)
		{
			sprite.paint(g, posX, posY, anchor);
		}else if(image != null)
		{
			g.drawImage(image, posX, posY, anchor);
		}
	}
	
	public void setDirection(int dir)
	{
		if (sprite != null)
		{
			// previousDirection is -1 after reset.
			previousDirection = direction;
			direction = (byte)dir;
			// The direction value is used directly as the sprite's frame index.
			sprite.setFrame(dir);
		}
		else
		{
			previousDirection = direction;
			direction = (byte)dir;
		}

	}

	public void setX(int posX)
	{
		x = posX;
		if (sprite != null)
		{
			sprite.posX = posX;
		}
	}

	public void setY(int posY)
	{
		y = posY;
		if (sprite != null)
		{
			sprite.posY = posY;
		}
	}

	public int getX()
	{
		if (sprite != null)
		{
			return sprite.posX;
		} else
		{
			return x;
		}
	}

	public int getY()
	{
		if (sprite != null)
		{
			return sprite.posY;
		} else
		{
			return y;
		}
	}
	
	public void move(int dir, boolean motion)
	{
		if (sprite != null)
		{
			// Mode 1 zeroes speed, so even a call with motion true leaves the position unchanged,
			// and it rewinds the animation; other modes besides 2 keep the current speed and cell.
			if (mode == 1)
			{
				speed = 0;//速度
				sprite.rewind();//重置到第一帧
			}
			else
                if (mode == 2)
                {
	                speed = 4;
                    
                    // The animation steps on every second tick of frameCounter, while the position
                    // steps on every call.
                    if(XuanyuanGameCanvas.frameCounter % 2 == 0)
                    {
		                sprite.advance();	//序列帧
                    }
                }

			// Directions 0-3 map to sprite frames 0-3; any other value changes nothing beyond the
			// mode handling above, and motion false turns the actor without moving it.
			switch (dir)
			{
			case 0:			// UP
				{
					if (sprite.frame != 0)
					{
						sprite.setFrame(0);
					}
					
					direction = 0;
					
					if (motion)
					{
						// Steps are taken from the x and y fields, and setX and setY then copy the
						// result into the sprite.
						setY(y - speed);
					}
					break;
				}

			case 1:			// DOWN
				{
					if (sprite.frame != 1)
					{
						sprite.setFrame(1);
					}
					
					direction = 1;
					
					if (motion)
					{
						setY(y + speed);
					}
					break;
				}

			case 2:			// LEFT
				{
					if (sprite.frame != 2)
					{
						sprite.setFrame(2);
					}
					
					direction = 2;
					
					if (motion)
					{
						setX(x - speed);
					}
					break;
				}

			case 3:			// RIGHT
				{
					if (sprite.frame != 3)
					{
						sprite.setFrame(3);
					}
					
					direction = 3;
					
					if (motion)
					{
						setX(x + speed);
					}
					break;
				}
			}
		}
	}
}
