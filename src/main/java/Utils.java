/*
 * Shared helpers for random numbers, string splitting and wrapping, image loading, and reading
 * little-endian integers, bytes, booleans and strings from streams. randomInt, split, loadImage
 * and readByte are static; the others need an instance. Most failures are caught and turned into a
 * null, -1 or false result rather than thrown.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Utils
{
	public static Random random = new Random();
	
	public static int randomInt(int min, int max)
	{
		// Both ends are inclusive: for min 2 and max 5 the remainder by 4 lies in -3 to 3, abs
		// gives 0 to 3, and adding 2 gives 2 to 5.
		return Math.abs(random.nextInt() % (max + 1 - min)) + min;
	}
	
	public static String[] split(String str, char c)
	{
		
		String[] str2 = null;
		if(str == null)
		{
			System.out.println("parseString string is null error!!!!");
		}
		Vector v = new Vector();
		int n = -1;
		
		// Each pass cuts off the text before the next separator, so "a,,b" gives "a", "" and "b",
		// and a trailing separator adds a final empty string.
		while((n = str.indexOf(c)) != -1)
		{
			v.addElement(str.substring(0, n));
			str = str.substring(n + 1, str.length());
		}
		
		v.addElement(str);

		str2 = new String[v.size()];

		for(int i = 0; i < str2.length; i++)
		{
			str2[i] = (String)v.elementAt(i);
		}
		
		return str2;
	}

	public static Image loadImage(String name)
	{
		Image image = null;
		try
		{
			// Adds a leading slash and the .png suffix; returns null if the image cannot be
			// created.
			image = Image.createImage("/" + name + ".png");
		} catch(Exception e)
		{
			System.out.println("Error: create image <" + name + ">" );
		}
		return image;
	}
	
  /*
   * 段落换行（其中tn用于有效字符串末尾的判断点）
   */
    public String[] wrapText(String text, Font font, int w, String tn) 
    {
    	Vector v = new Vector();
    	String temp = text;
        // cc holds the previous line's length and serves as the first guess for the next width
        // search.
        int cc = 1;//计数
        int cc2 = 0;
        int end = 0;
        try
        {
			while (!temp.equals(""))
			{
				end = temp.indexOf("\n");
				//换行符之前超过一行宽度时按自动换行处理
				if(end > 0 && font.stringWidth(temp.substring(0, end)) >= w)
				{
					end = -1;
				}
				if(end == -1)
				{
					/**********自动换行********/
					if(cc > temp.length())
					{
						//小于此句字数直接显示此句
						end = temp.length(); 
					}else
					{
						end = cc; 
						// The search shrinks the guess one character at a time while it is too
						// wide and grows it otherwise, stopping once the prefix fits and one more
						// character would not.
						cc2 = (font.stringWidth(temp.substring(0, end)) > w) ? -1 : 1; //在小于屏幕宽度前提下循环尝试最大长度，若大于屏幕宽度，缩小长度。
						//判断结尾，若大于字体长度进行格式化
						if(end < temp.length())
						{
							do{
								if(font.stringWidth(temp.substring(0, end)) <= w && font.stringWidth(temp.substring(0, end + 1)) > w)
								{
									break;
								}
								end += cc2;
							}while (end != temp.length());
						}
					}
					//若有标点符号进行排版
					if(!tn.equals(""))
					{
						// When tn is set, the break moves back to just after the last character
						// found in tn; if none is found, the width-based break stays.
						int hold = end;
						//尝试在标点处换行
						if(end < temp.length()){
							do{
								//寻找标点符号
								if(tn.indexOf(temp.substring(end - 1, end)) != -1)
								{
									break;
								}
								--end;
							}while (end != 0);
							if(end == 0)
							{
								end = hold;
							}
						}
					}
				}//结束查找换行
				cc = end;
				// A newline at index 0 makes end 0, so a leading newline yields an empty line
				// before it is skipped below.
				v.addElement(temp.substring(0, end));
				if(end == temp.length())
				{
					//到达原字符串末尾，处理结束
					temp = "";
				}else
				{
					//继续处理
					temp = temp.substring(end);
					if(temp.substring(0, 1).equals("\n"))
					{
						//如果在句首跳过此换行符
						temp = temp.substring(1);
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			// An exception ends wrapping, and the lines collected so far are still returned.
			e.printStackTrace();
			System.out.println("getSubsection:" + e);
		}
		
        String[] str = new String[v.size()];
        for(int i = 0; i < str.length; i++)
        {
            str[i] = (String) v.elementAt(i);
        }
        
        v = null;
        return str;
    }
    
    //返回，为int值
	public int readInt(InputStream is, int bufLength)
	{
		int res = 0;
		byte b[] = new byte[bufLength];
		
		try
		{
			is.read(b,0,bufLength);
			// Bytes are combined little-endian: 0x34 then 0x12 with bufLength 2 give 0x1234, or
			// 4660. An exception gives -1.
			res = b[0] & 0xFF;
			
			for(int i = 1; i < bufLength; i++)
			{
				res = res + ((b[i] & 0xFF)<<(8*i));
			}
		}
		catch (Exception e)
		{
			return -1;
		}
		b = null;
		return res;
	}
	
	public static byte readByte(InputStream is)
	{
        byte[] b = new byte[1];
		
		try
		{
			is.read(b, 0, 1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An exception gives -1; otherwise the single byte read is returned signed.
			return -1;
		}
		
		return b[0];
	}

	
	public String readUTF(InputStream is)
	{
		DataInputStream dis = new DataInputStream(is);
		try
		{
			// Reads a two-byte length followed by that many bytes of modified UTF-8; any failure
			// gives null.
			return dis.readUTF();
		}catch (Exception e)
		{
			return null;			
		}
	}
	
	public boolean readBoolean(InputStream is)
	{
		byte[] b = new byte[1];
		try
		{
			is.read(b, 0, 1);
			// Any nonzero byte counts as true, and a failed read counts as false.
			if(b[0] != 0)
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
		
	public InputStream openResource(String resourceName)
	{
		InputStream is = null;
		try
		{
			is = this.getClass().getResourceAsStream(resourceName);
		}catch (Exception e)
		{
		}
		// Null when the resource is not found or the lookup throws.
		return is;
	}
}
