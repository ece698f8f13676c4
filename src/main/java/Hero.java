import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stats, skills and a Sprite. type is 1 for table-built heroes and 0 for named ones.
 */
public class Hero
{
    public byte type;
    
    public String name = "\u91cd\u534e";
    public byte id = -1;
    public byte headId = 0;
    public byte level = 0;
    public byte hp = 10;
    public byte attPro = 4;
    public byte magPro = 3;
    public byte magDef = 5;
    public byte itemsLv = 0;
    
    public byte item0 = 0;
    public byte item1 = 0;
    public byte maxHp = 10;
    public byte leaderCount = 0;
    public byte onLinePlayerCount = 0;
    public byte monsterCount = 0;
    public byte teamStyle = 11;
    public byte targetType = 1;
    public byte skillType0 = 21;
    public byte skillLevel = 0;
    public byte characterType = 1;
    public int physicalPro = 0;
    public int cHp = 0;
    public int physicalDef = 0;
    public int cExp = 0;
    public boolean locked = false;
    public byte vip = 0;
    public byte heroLevel = 0;

    
    
    private Sprite sprite = null;

    public Sprite flipSprite = null;
    
    public int posX = 0;
    public int posY = 0;
    
    public Image headImage = null;
    
    public byte count = 0;
    public byte[] skillTypes = null;

    // 创建武将
    public Hero(int index)
    {
        this.type = 1;
        this.id = (byte)index;
        // statTable row: 0 head, 1 characterType, 2 hp and maxHp, 3 targetType, 4-6 stats. Name
        // and sprite files come from entry 0 whatever the index.
        this.headId = XuanyuanGameCanvas.statTable[id][0];
        this.name = XuanyuanGameCanvas.heroNames[0];
        this.characterType = XuanyuanGameCanvas.statTable[id][1];
        this.hp = XuanyuanGameCanvas.statTable[id][2];
        this.maxHp = XuanyuanGameCanvas.statTable[id][2];
        this.targetType = XuanyuanGameCanvas.statTable[id][3];
        this.attPro = XuanyuanGameCanvas.statTable[id][4];//武
        this.magPro = XuanyuanGameCanvas.statTable[id][5];//文
        this.magDef = XuanyuanGameCanvas.statTable[id][6];//防
        try
        {
            sprite = new Sprite(XuanyuanGameCanvas.spriteFiles[0][0], XuanyuanGameCanvas.spriteFiles[0][1]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // idle() needs the sprite loaded above.
        idle();
        recompute();
    }
    
    public Hero(String name, int level)
    {
       this.type = 0;
       this.name = name;
       this.level = (byte) level;
       
       // No sprite is loaded here. Only paint works until reloadSprite succeeds.
       clearSkills();
       addSkill(0);
       recompute();
    }
    
    public void reloadSprite(int heroId)
    {
        this.headId = (byte)heroId;
        
        // If the sprite fails to load, the old one is kept. loadImage returns null rather than
        // throwing, so headImage can become null.
        try
        {
            sprite = new Sprite("f_hero" + headId + ".png", "f_hero" + headId + ".bin");
            headImage = Utils.loadImage("head_" + headId);
            
            idle();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void clampStats()
    {
    	// maxHp is capped before hp is compared, so maxHp 120 and hp 100 both end at 95.
    	if(this.maxHp > 95)
    	{
    		this.maxHp = 95;
    	}
    	if(this.hp > this.maxHp)
    	{
    		this.hp = this.maxHp;
    	}
    	if(this.magDef > 99)
    	{
    		this.magDef = 99;
    	}
    	if(this.attPro > 99)
    	{
    		this.attPro = 99;
    	}
    	if(this.magPro > 99)
    	{
    		this.magPro = 99;
    	}
    }
    
    //物攻 = 文 + 性格/2 + 防/3
    private void computeAttr()
    {
        // magPro 30, characterType 5 and magDef 9 give 30 + 2 + 3 = 35, because the divisions
        // truncate.
        physicalPro = magPro + characterType / 2 + magDef / 3;
    }
    
    //物防 = 防/2 + 性格/3 + 文/4
    private void computePHDef()
    {
        // The same stats give 4 + 1 + 7 = 12.
        physicalDef = magDef / 2 + characterType / 3 + magPro / 4;
    }
    
    //重新计算物攻、物防
    public void recompute()
    {
        // clampStats does not call this, so call it after any stat change.
        computeAttr();
        computePHDef();
    }
    
	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		// Keeps hero and sprite in step. While autoMove is on, only the sprite's position moves.
		sprite.posX = x;
		sprite.posY = y;
	}
    
    public void paint(Graphics g)
    {
        if (sprite != null)
		{
            sprite.paint(g, posX, posY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public void idle()
    {
        // Syncing the sprite before setFrame makes this spot the loop start.
        setPosition(posX, posY);
        sprite.autoMove = false;
        sprite.setFrame(0);
    }
    
    public void walk()
    {
        sprite.autoMove = true;
        // Actions 1 to 4 must exist in the .bin.
        sprite.setFrame(1);
    }
    
    public void attack()
    {
        sprite.autoMove = true;
        sprite.setFrame(2);
    }
    
    public void die()
    {
        sprite.autoMove = true;
        sprite.setFrame(3);
    }

    public void updateFrame()
    {
        sprite.advance();
    }
    
    public boolean isAnimationDone()
    {
        // True while the last cell is showing, before advance wraps to 0.
        return sprite.isLastCell();
    }
    
    public void rest()
    {
        sprite.autoMove = false;
        sprite.setFrame(4);
    }
    
    //清除所有战法
    public void clearSkills()
    {
        count = 0;
        skillTypes = null;
        // Room for ten distinct skills; an eleventh throws.
        skillTypes = new byte[10];
    }
    
    //武将战法添加
    public void addSkill(int skillId)
    {
        // Duplicate ids are ignored.
        for (int i = 0; i < count; i++)
        {
            if (skillTypes[i] == skillId)
            {
                return;
            }
        }
        
        skillTypes[count] = (byte)skillId;
        count++;
    }
    
    //切换战法
    public byte cycleSkill(int dChooseSkillID, boolean dir)
    {
        byte ret = -1;
        
        // Works on positions in skillTypes, not skill ids. With count 3, position 2 forward gives
        // 0 and position 0 back gives 2. Returns -1 when there are no skills.
        if (count > 0)
        {
            if (dir)
            {
                ret = (byte)((dChooseSkillID + 1) % count);
            } else
            {
                ret = (byte)((dChooseSkillID + count - 1) % count);
            }
        }
        
        return ret;
    }
}
