/*
 * Loads a cut-out animation from a PNG sheet and a binary layout and draws it part by part. The
 * layout lists source rectangles on the sheet, then actions made of cells, where each cell places
 * parts, each of which puts one rectangle at an offset and may mirror it. setFrame chooses the
 * action and advance steps through its cells, wrapping to the first; with autoMove on, each step
 * also moves posX and posY by that cell's offset. paint clips to each part's rectangle at its spot
 * and draws the whole sheet shifted so only that rectangle shows, then restores the caller's clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	/**
	 * Current action index; -1 until setFrame is given a valid one.
	 */
	public int frame;

    private String name = "";
    private Image  image;
    /**
     * Four shorts per sheet rectangle: source x, source y, width, height.
     */
    private short[] frameRects;
    /**
     * Indexed by action and cell, with four bytes per part: rectangle index, x offset, y offset
     * and flip flag, where 2 means mirrored.
     */
    private byte[][][] frameParts;
  //0-1 x,y偏移距离, 2-3 本帧总宽、总高
    private byte[][] frameOffsets;
    
    /**
     * Cell within the current action; -1 before the first advance.
     */
    private int cellIndex;
    public int posX;
    public int posY;
    
    public boolean autoMove;
    public boolean loop;
    /**
     * Position saved by setFrame; a looping auto-moved action snaps back here when it wraps to
     * cell 0.
     */
    public int startX, startY;
    
	private DirectGraphics directGraphics;
	
	public int spareC;
	public int spareG;
	
    public Sprite(String name) throws IOException
    {
    	frame = -1;
        cellIndex = -1;
        posX = 0;
        posY = 0;
        autoMove = false;
        loop = true;
        startX = 0;
        startY = 0;
        directGraphics = null;
        spareC = 0;
        spareG = 0;
    	
        if (name != null)
        {
            this.name = name;
        }
        
        Image image = null;
        try
        {
            // A missing image is only printed and the layout is still read, while a layout error
            // is rethrown to the caller.
            image = Image.createImage("/" + name + ".png");
        }
        catch (IOException e)
		{
            e.printStackTrace();
		}
		try
		{
			InputStream is = getClass().getResourceAsStream("/" + name + ".bin");
            load(image, is);
            is.close();
            is = null;
		}
		catch(IOException e)
		{
			System.out.println("Sprite error sprite name is:" + name);
			e.printStackTrace();
			throw e;
		}
    }
    
	public Sprite(String imageName, String binName) throws IOException
	{
		Image image = null;

		frame = -1;
        cellIndex = -1;
        posX = 0;
        posY = 0;
        autoMove = false;
        loop = true;
        startX = 0;
        startY = 0;
        directGraphics = null;
        spareC = 0;
        spareG = 0;
        
		try
		{
			image = Image.createImage("/" + imageName);
		}
		catch (IOException e)
		{
			System.out.println("sprite image error:" + imageName);
			e.printStackTrace();
		}

		try {
			InputStream is = getClass().getResourceAsStream("/" + binName);
			load(image, is);
			is.close();
			is = null;
		}
		catch(IOException e)
		{
			System.out.println("sprite bin error:" + binName);
			e.printStackTrace();
			throw e;
		}
	}

	private void load(Image _img, InputStream is) throws IOException
	{
		image = _img;

		try
		{
			// Counts and rectangle values are read unsigned, 0-255; each rectangle record starts
			// with one byte that is skipped.
			int imgNum = is.read();
			frameRects = new short[imgNum * 4];

			for(int i = 0; i < imgNum; i++)
			{
				is.read();
				frameRects[i * 4] = (short) is.read();
				frameRects[i * 4 + 1] = (short) is.read();
				frameRects[i * 4 + 2] = (short) is.read();
				frameRects[i * 4 + 3] = (short) is.read();
			}

			int layerNum = is.read();
			frameParts = new byte[layerNum][][];
			frameOffsets = new byte[layerNum][];

			for (int i = 0; i < frameParts.length; i++)
			{
				int rectNum = is.read();
				frameParts[i] = new byte[rectNum][];
				frameOffsets[i] = new byte[rectNum * 4];
				int maxUp = 0;
				int maxDown = 0;
				int maxLeft = 0;
				int maxRight = 0;
                for (int j = 0; j < frameParts[i].length; j++)
                {
                    // Per cell: the part count, then the cell's absolute x and y offsets as signed
                    // bytes, then four bytes for each part.
                    int rn = is.read();
                    frameOffsets[i][j * 4] = (byte) is.read();
                    frameOffsets[i][j * 4 + 1] = (byte) is.read();
                    frameOffsets[i][j * 4 + 2] = 0;
                    frameOffsets[i][j * 4 + 3] = 0;

                    frameParts[i][j] = new byte[rn * 4];
                    for (int k = 0; k < rn; k++)
                    {
                        frameParts[i][j][k * 4] = (byte) is.read();
                        frameParts[i][j][k * 4 + 1] = (byte) is.read();
                        frameParts[i][j][k * 4 + 2] = (byte) is.read();
                        frameParts[i][j][k * 4 + 3] = (byte) is.read();

						if(frameParts[i][j][k * 4 + 3] == 4)
						{
							//翻转标志4统一按2处理
							frameParts[i][j][k * 4 + 3] = 2;
						}

                        //计算本帧总宽、总高
                        if(frameParts[i][j][k * 4 + 1] + frameRects[frameParts[i][j][k * 4] * 4 + 2] >
							frameOffsets[i][j * 4 + 2])//本帧总宽
                        {
							frameOffsets[i][j * 4 + 2] = (byte)(frameParts[i][j][k * 4 + 1] +
								frameRects[frameParts[i][j][k * 4] * 4 + 2]);
                        }
                        if(frameParts[i][j][k * 4 + 2] + frameRects[frameParts[i][j][k * 4] * 4 + 3] >
							frameOffsets[i][j * 4 + 3])//本帧总高
                        {
							frameOffsets[i][j * 4 + 3] = (byte)(frameParts[i][j][k * 4 + 2] +
								frameRects[frameParts[i][j][k * 4] * 4 + 3]);
                        }
                    }
                }
                //将各帧偏移转换为相对上一帧的偏移
                for (int j = frameOffsets[i].length / 4 - 1; j > 0; j--)
                {
					//相对坐标
                    frameOffsets[i][j * 4] -= frameOffsets[i][(j - 1) * 4];//记录此动作下一帧相对上帧x距离
                    frameOffsets[i][j * 4 + 1] -= frameOffsets[i][(j - 1) * 4 + 1];//记录此动作下一帧相对上帧y距离
                }
				//物体本动作初始坐标
                frameOffsets[i][0] = 0;//记录此动作x初始相对偏移
                frameOffsets[i][1] = 0;//记录此动作y初始相对偏移
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		
		System.gc();
	}

	public void setFrame(int _frame)
	{
		// An out-of-range action is ignored, but the current action still steps one cell.
		if (_frame >= 0 && _frame < frameParts.length)
		{
		    frame = _frame;
            cellIndex = -1;
            startX = posX;
            startY = posY;
		}
		advance();
	}
    
    public void advance()
    {
        cellIndex++;
        // The step from -1 after setFrame lands on cell 0, whose offset is 0, so choosing an
        // action never moves the sprite.
        cellIndex %= frameParts[frame].length;
        
        if(autoMove)
        {
            // Adding 176 or 208 before the modulo keeps the result non-negative for negative
            // offsets, so a position that starts in range wraps within 0-175 and 0-207.
            posX = (posX + frameOffsets[frame][cellIndex * 4] + 176) % 176;
            posY = (posY + frameOffsets[frame][cellIndex * 4 + 1] + 208) % 208;
            if(cellIndex == 0)
            {
                // Without loop, motion carries on from where the last cell left the sprite.
                if(loop)
                {
                    posX = startX;
                    posY = startY;
                }
            }
        }
    }
    
    public boolean isLastCell()
    {
        return cellIndex == frameParts[frame].length - 1;
    }
    
    public void rewind()
    {
        // Jumps to cell 0 without applying any movement; the next advance goes to cell 1.
        cellIndex = 0;
    }
    
    public void paint(Graphics g, int posX, int posY, int anchor)
    {
        if(autoMove)
        {
            // While auto-moving, the sprite's own position replaces the one passed in.
            posX = this.posX;
            posY = this.posY;
        }
        // Anchors use the current cell's size; for example, a cell 40 wide with HCENTER is shifted
        // left by 20.
        if ((anchor & Graphics.BOTTOM) != 0)
            posY -= frameOffsets[frame][cellIndex * 4 + 3];

        if ((anchor & Graphics.RIGHT) != 0)
            posX -= frameOffsets[frame][cellIndex * 4 + 2];

        if ((anchor & Graphics.HCENTER) != 0)
            posX -= frameOffsets[frame][cellIndex * 4 + 2] / 2;

        if ((anchor & Graphics.VCENTER) != 0)
            posY -= frameOffsets[frame][cellIndex * 4 + 3] / 2;
            
        directGraphics = DirectUtils.getDirectGraphics(g);

        //保存原clip
        int orgWidth, orgHeight;
        int orgx = g.getClipX();
        int orgy = g.getClipY();
        orgWidth = g.getClipWidth();
        orgHeight = g.getClipHeight();
        for (int c = 0; c < frameParts[frame][cellIndex].length / 4; c++)
        {
            try
            {
                g.setClip(posX + frameParts[frame][cellIndex][c * 4 + 1],
                            posY + frameParts[frame][cellIndex][c * 4 + 2],
                            frameRects[frameParts[frame][cellIndex][c * 4] * 4 + 2],
                            frameRects[frameParts[frame][cellIndex][c * 4] * 4 + 3]);
            	if(frameParts[frame][cellIndex][c * 4 + 3] == 2)//水平翻转
            	{
            		// Mirroring the whole sheet puts source column c at posLeft-1-c, so anchoring
            		// the sheet's right edge at posX+dx+rx+rw lands the rectangle's pixels on
            		// posX+dx up to posX+dx+rw-1, inside the clip.
            		int posLeft = posX + frameParts[frame][cellIndex][c * 4 + 1] +
							frameRects[frameParts[frame][cellIndex][c * 4] * 4] +
							frameRects[frameParts[frame][cellIndex][c * 4] * 4 + 2];
					directGraphics.drawImage(image, posLeft,
							posY + frameParts[frame][cellIndex][c * 4 + 2] - frameRects[frameParts[frame][cellIndex][c * 4] * 4 + 1],
							Graphics.RIGHT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
            	}
            	else
				{
					// Offsetting the sheet by the rectangle's source corner puts that rectangle at
					// the part's spot, and the clip hides the rest of the sheet.
					int PaintX = posX + frameParts[frame][cellIndex][c * 4 + 1] -
							frameRects[frameParts[frame][cellIndex][c * 4] * 4];
					int PaintY = posY + frameParts[frame][cellIndex][c * 4 + 2] -
							frameRects[frameParts[frame][cellIndex][c * 4] * 4 + 1];
					g.drawImage(image, PaintX, PaintY, 0);
				}
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // Restores the caller's clip so later drawing is not confined to the last part.
        g.setClip(orgx, orgy, orgWidth, orgHeight);
    }
}
