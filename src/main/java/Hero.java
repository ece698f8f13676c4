/*
 * Holds one combatant's stats, skills, battle gauges and animation. Table-built heroes read their
 * stats from XuanyuanGameCanvas tables, load a sprite and take the standing pose; named heroes
 * keep the default stats, start with the single skill 0 and have no sprite. Each constructor calls
 * recompute after its stats are set, deriving turnRate and specialRate from agility, level and
 * intelligence. The pose methods pick a sprite action and decide whether the sprite drifts by its
 * own cell offsets while updateFrame steps it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stats, skills and a Sprite. kind is 1 for table-built heroes and 0 for named ones.
 */
public class Hero
{
    public byte kind;
    
    public String name = "\u91cd\u534e";
    public byte heroIndex = -1;
    public byte skinId = 0;
    public byte rank = 0;
    public byte hp = 10;
    public byte strength = 4;
    public byte agility = 3;
    public byte intelligence = 5;
    public byte extraB = 0;
    
    public byte heldItem = 0;
    public byte weapon = 0;
    public byte maxHp = 10;
    public byte armour = 0;
    public byte accessory = 0;
    public byte experience = 0;
    public byte slot = 11;
    public byte maxDamage = 1;
    public byte extraA = 21;
    public byte specialSkill = 0;
    public byte level = 1;
    public int turnRate = 0;
    public int turnGauge = 0;
    public int specialRate = 0;
    public int specialGauge = 0;
    public boolean fallen = false;
    public byte targetPriority = 0;
    public byte battleExp = 0;

    
    
    /**
     * Null until the table constructor or reloadSprite loads one; paint skips drawing when it is
     * null, but the pose and animation methods expect a loaded sprite.
     */
    private Sprite sprite = null;

    public Sprite flipSprite = null;
    
    /**
     * Drawing position. setPosition copies it into the sprite, and idle uses it to pull an
     * auto-moved sprite back.
     */
    public int posX = 0;
    public int posY = 0;
    
    public Image headImage = null;
    
    public byte skillCount = 0;
    public byte[] skillIds = null;

    // 创建武将
    public Hero(int index)
    {
        this.kind = 1;
        this.heroIndex = (byte)index;
        // statTable row: 0 head, 1 level, 2 hp and maxHp, 3 maxDamage, 4-6 stats. Name
        // and sprite files come from entry 0 whatever the index.
        this.skinId = XuanyuanGameCanvas.statTable[heroIndex][0];
        this.name = XuanyuanGameCanvas.heroNames[0];
        this.level = XuanyuanGameCanvas.statTable[heroIndex][1];
        this.hp = XuanyuanGameCanvas.statTable[heroIndex][2];
        this.maxHp = XuanyuanGameCanvas.statTable[heroIndex][2];
        this.maxDamage = XuanyuanGameCanvas.statTable[heroIndex][3];
        this.strength = XuanyuanGameCanvas.statTable[heroIndex][4];//武
        this.agility = XuanyuanGameCanvas.statTable[heroIndex][5];//文
        this.intelligence = XuanyuanGameCanvas.statTable[heroIndex][6];//防
        try
        {
            sprite = new Sprite(XuanyuanGameCanvas.spriteFiles[0][0], XuanyuanGameCanvas.spriteFiles[0][1]);
        } catch (Exception e)
        {
            // A failed load is only printed and sprite keeps its earlier value.
            e.printStackTrace();
        }
        idle();
        recompute();
    }
    
    public Hero(String name, int rank)
    {
       this.kind = 0;
       this.name = name;
       this.rank = (byte) rank;
       
       clearSkills();
       addSkill(0);
       recompute();
    }
    
    public void reloadSprite(int heroId)
    {
        // Builds the sheet, layout and head image names from skinId. If the Sprite constructor
        // throws, the old sprite and head image stay; a missing head image gives null without an
        // exception.
        this.skinId = (byte)heroId;
        
        try
        {
            sprite = new Sprite("f_hero" + skinId + ".png", "f_hero" + skinId + ".bin");
            headImage = Utils.loadImage("head_" + skinId);
            
            idle();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void clampStats()
    {
    	// maxHp is capped before hp is compared to it, so hp ends at most 95 too.
    	if(this.maxHp > 95)
    	{
    		this.maxHp = 95;
    	}
    	if(this.hp > this.maxHp)
    	{
    		this.hp = this.maxHp;
    	}
    	if(this.intelligence > 99)
    	{
    		this.intelligence = 99;
    	}
    	if(this.strength > 99)
    	{
    		this.strength = 99;
    	}
    	if(this.agility > 99)
    	{
    		this.agility = 99;
    	}
    }
    
    //turnRate = agility + level/2 + intelligence/3
    private void computeTurnRate()
    {
        // agility 30, level 5 and intelligence 9 give 30 + 2 + 3 = 35, because the divisions
        // truncate.
        turnRate = agility + level / 2 + intelligence / 3;
    }
    
    //specialRate = intelligence/2 + level/3 + agility/4
    private void computeSpecialRate()
    {
        // With intelligence 9, level 5 and agility 30 this gives 4 + 1 + 7 = 12, since each
        // division truncates.
        specialRate = intelligence / 2 + level / 3 + agility / 4;
    }
    
    //重新计算turnRate、specialRate
    public void recompute()
    {
        computeTurnRate();
        computeSpecialRate();
    }
    
	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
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
        // Re-applying posX and posY undoes any drift an auto-moving pose left on the sprite.
        setPosition(posX, posY);
        sprite.autoMove = false;
        sprite.setFrame(0);
    }
    
    public void walk()
    {
        // With autoMove on, each advance shifts the sprite by the cell's offset. A looping action
        // returns to its starting spot when it wraps back to cell 0.
        sprite.autoMove = true;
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
        // True on the current action's last cell; when updateFrame runs once per tick, polling
        // this tells when an attack or death animation has played through.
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
        skillCount = 0;
        // Ten slots; addSkill fills them in order from index 0.
        skillIds = new byte[10];
    }
    
    //武将战法添加
    public void addSkill(int skillId)
    {
        // A skill id already present is ignored, so each id appears only once.
        for (int i = 0; i < skillCount; i++)
        {
            if (skillIds[i] == skillId)
            {
                return;
            }
        }
        
        skillIds[skillCount] = (byte)skillId;
        skillCount++;
    }
    
    //切换战法
    public byte cycleSkill(int position, boolean dir)
    {
        byte ret = -1;
        
        // Works on positions in skillIds, not skill ids. With skillCount 3, position 2 forward gives
        // 0 and position 0 back gives 2. Returns -1 when there are no skills.
        if (skillCount > 0)
        {
            if (dir)
            {
                ret = (byte)((position + 1) % skillCount);
            } else
            {
                ret = (byte)((position + skillCount - 1) % skillCount);
            }
        }
        
        return ret;
    }
}
