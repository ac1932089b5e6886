/*
 * Runs the pop-star game's canvas: it holds the star's stats and a state number, and that number
 * decides what paint draws, which soft keys setState offers and how keyPressed reacts. run builds
 * the menus and then repaints every 50 ms. In the retrieving state it also saves, registers the
 * character over HTTP if needed, posts the score and shows the rank. onConfirm receives the chosen
 * MenuList, option index and label, and works out tours, purchases and rehearsals in 16.16 fixed
 * point before saving through recordStore; rollRandomEvent may follow a tour. setFaces must be
 * called before any state that draws or sends the faces.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas listens to its own commands and is the Runnable whose run drives it; paint draws
 * nothing until run has set started.
 */
public class PopstarGame extends PromptCanvas
    implements Runnable, CommandListener
{

    public boolean started;
    /**
     * One flag per gear item, in gearKeys order. A true entry takes that item out of the shop list
     * and means its gearValues entry is counted in gearValue.
     */
    public boolean gearOwned[];
    public SpriteLoader assets;
    public Random random;
    public ZYBStar midlet;
    public Sprite softSprite1;
    public Sprite softSprite2;
    public boolean hasLeftCommand;
    public boolean hasRightCommand;
    public String leftLabel;
    public String rightLabel;
    public Sprite menuBackground;
    public String eventMessage;
    public String purchaseNoun;
    public String purchaseVerb;
    public Command leftCommand;
    public Command rightCommand;
    public int genderIndex;
    public boolean requestFailed;
    /**
     * The values 0 to 4 must match the positions in mainMenuItems, because onConfirm passes the
     * chosen main-menu index straight to setState; Tour is 0, so it opens STATE_GUESTS.
     */
    public static final int STATE_MENU = -1;
    public static final int STATE_GUESTS = 0;
    public static final int STATE_GIG_RESULT = 10;
    public static final int STATE_EVENT = 11;
    public static final int STATE_SHOP = 1;
    public static final int STATE_BOUGHT = 400;
    public static final int STATE_REHEARSED = 401;
    public static final int STATE_REHEARSE = 2;
    public static final int STATE_STATS = 3;
    public static final int STATE_RETRIEVING = 5;
    public static final int STATE_MEMORY_OR_RANK = 6;
    public static final int STATE_SLEEP = 4;
    public static final int STATE_SHOP_FAIL = 20;
    public static final int STATE_REHEARSE_FAIL = 21;
    public static final int STATE_INTRO = 100;
    public static final int LINES_PER_PAGE = 5;
    public static final long ONE_SECOND = 1000L;
    public static final long ONE_MINUTE = 60000L;
    public static final long ONE_HOUR = 3600000L;
    public static final long ONE_DAY = 86400000L;
    public static final long ONE_WEEK = 604800000L;
    /**
     * ONE_MONTH is 30 days and ONE_YEAR is twelve of those, 360 days; the displayed and submitted
     * age counts whole ONE_YEAR spans.
     */
    public static final long ONE_MONTH = 2592000000L;
    public static final long ONE_YEAR = 31104000000L;
    /**
     * The order here is the order of the state constants 0 to 4.
     */
    public String mainMenuItems[] = {
        "Tour", "Shop", "Rehearse", "Stats", "Sleep/Exit"
    };
    /**
     * gearKeys, gearNames, gearPrices and gearValues are parallel to gearOwned. onConfirm sets
     * gearOwned by fixed index 0 to 5, so the order must not change.
     */
    public String gearKeys[] = {
        "headset", "guitar", "bass", "drums", "keyboard", "decks"
    };
    public String gearNames[] = {
        "Headset", "Guitar", "Bass", "Drums", "Keyboard", "Decks"
    };
    public int gearPrices[] = {
        290, 675, 1180, 4045, 7190, 9740
    };
    // What each item adds to gearValue when bought, and takes away when it breaks.
    public int gearValues[] = {
        3120, 6241, 9360, 12480, 15600, 18720
    };
    public String mealNames[] = {
        "Mini meal", "Large meal", "Mega meal"
    };
    public String upgradeNames[] = {
        "Makeup", "Stylist", "New Threads"
    };
    public int mealPrices[] = {
        50, 75, 100
    };
    public int upgradePrices[] = {
        300, 520, 680
    };
    /**
     * Parallel arrays rebuilt by rebuildShopMenu; onConfirm looks up shopPrices by the option
     * index of shopMenu, so both must follow the list order.
     */
    public String shopNames[];
    public int shopPrices[];
    public String danceNames[] = {
        "Dance", "Choreography", "Your Set", "Stagedive", "Break Dance"
    };
    public int rehearsePrices[] = {
        360, 720, 1080, 1140, 1560
    };
    /**
     * Each '|' in these messages starts a new drawn line, so "You need|to rest|your voice" is
     * drawn as three centred lines.
     */
    public String injuryMessages[] = {
        "You need|to rest|your voice", "You went|over on|your ankle", "You|banjaxed|your hand", "Your thumb|is up like|a balloon"
    };
    /**
     * Rows 0 and 1 are used after a poor tour and rows 2 and 3 after a good one; the row lengths
     * differ, so the index is drawn against the chosen row's length.
     */
    public String gigMessages[][] = {

        {
            "Bleedin|diabolical!", "Thank God|it's over!", "You were|bleedin brutal!", "That was|bleedin BRUTAL!", "The tour|was|disastrous!", "The crowd|legged it"
        }, {
            "Was that a|live|performance?", "Your fans|want their|money back", "Nice tour,|wrong planet", "You charged|money|for THAT !!??", "The tour|was boring", "Who needs|fans|anyway?"
        }, {
            "The tour|could be|better", "You nearly|put the crowd|to sleep", "You made|a holy show|of yourself!", "Show us your|wild side!", "Push it|to the next|level!!"
        }, {
            "Did you|feel the|Earth move?", "Your fans|think you|are deadly!|Great tour", "You got the|moves and|the grooves", "The crowd|loves you!", "Your fans|worship|you!"
        }
    };
    public String goodWakeMessages[] = {
        "I|feel|fantastic", "I feel|really|great", "I|feel|good"
    };
    public String okWakeMessages[] = {
        "I'm|quite|happy", "I don't|feel|too bad", "Not feeling|too bad|at all", "I,|feel|pleased"
    };
    public String badWakeMessages[] = {
        "I'm|totally|WRECKED", "I'm|SO|wasted", "ZZzzzz...|Huh?|What?", "I|NEED|sleep!"
    };
    public String hungerMessages[] = {
        "I got|the munchies|big time!", "I'm|starvin|marvin", "Lets|get a bite|to eat", "I could|eat for|Ireland!"
    };
    public String refuseMessages[] = {
        "Do I|have|to?", "I'm|not in|the form"
    };
    public String stylistMessages[] = {
        "Ah look|at the head|on me!", "I need|my|stylist!", "I'm like|death|warmed up"
    };
    public String startMessages[] = {
        "Let's|rock'n'|roll!", "Welcome|to my|world!", "Ready|to|rock?!!", "Get me|on that|stage!"
    };
    public String sleepMessages[] = {
        "Catch|you|later", "Time to|crash for|the night", "Time for|a quick|kip", "I'm|off to|bed"
    };
    /**
     * addStatLines uses entries 0 to 2 for ever lower negative levels and entries 3 to 5 for ever
     * higher ones.
     */
    public String hungerLabels[] = {
        "Hungry", "Famished", "Starving", "Satisfied", "Satisfied", "Satisfied"
    };
    public String restLabels[] = {
        "Wrecked tired", "Jaded", "Knackered", "Well rested", "Well rested", "Well rested"
    };
    public String skillLabels[] = {
        "Lazy", "Bone-idle", "Too heavy", "Cocky", "Artist", "Dancer"
    };
    public String appearanceLabels[] = {
        "Messy", "Sloppy", "Disgusting", "Clean", "Gift", "Dazzling"
    };
    public String sleepMessage;
    /**
     * paint shows entries 0 to 3 as the splash for the guests, shop, rehearse and retrieving
     * states.
     */
    public Sprite scenes[] = new Sprite[4];
    /**
     * Lines for stats pages 2 onward, five per page; statLineCount is how many are filled.
     */
    public String statLines[] = new String[30];
    public int statLineCount;
    public int pendingEvents = 0;
    public int state;
    public boolean looping;
    public MenuList mainMenu;
    public MenuList shopMenu;
    public MenuList rehearseMenu;
    public Sprite arrowSprite;
    /**
     * lastInputTime and inputDelay together gate the splash: while less than inputDelay ms have
     * passed since lastInputTime, paint shows a splash and keyPressed drops keys.
     */
    public long lastInputTime;
    public int inputDelay;
    public Sprite faceSprites[];
    public int faceSelections[];
    public SaveStore recordStore;
    public int saveStatus;
    public String playerName;
    public int statPage;
    public int statPageCount;
    /**
     * Null until the first retrieval; afterwards it holds the server's rank text or an empty
     * string.
     */
    public String rankResponse;
    public String idResponse;
    /**
     * Game time, running five times faster than real time; age is 18 plus the whole ONE_YEAR spans
     * in it.
     */
    public long ageMillis;
    public long lastSaveTime;
    public int fame;
    public int credits;
    /**
     * These four are 16.16 fixed-point levels, where 65536 is 1.0, and decayStats keeps each from
     * going below -65535.
     */
    public int fullness;
    public int mood;
    public int appearance;
    public int gearValue;
    public int skill;
    public int guestCount;
    public int ticketIncome;
    /**
     * Row of gigMessages for the last tour, from 0 for the worst to 3 for the best.
     */
    public int gigCategory;
    public int gigMessageIndex;

    public void refresh()
    {
        repaint();
    }

    /**
     * inputDelay starts at 2000 ms, the splash length. idResponse starts at a fixed value that run
     * compares against to decide whether the character still needs registering.
     */
    public PopstarGame(ZYBStar midlet, SpriteLoader assets, SaveStore recordStore, Random random)
    {
        started = false;
        gearOwned = new boolean[6];
        state = STATE_MENU;
        looping = true;
        lastInputTime = 0L;
        inputDelay = 2000;
        playerName = "";
        rankResponse = null;
        idResponse = "AABBCCDDAABBCCDDAABBCCDDAABBCCDD";
        this.assets = assets;
        this.midlet = midlet;
        this.random = random;
        this.recordStore = recordStore;

        // These loads happen once here; paint only positions and draws the sprites.
        arrowSprite = assets.getSprite("arrow2.kspr");
        scenes[0] = assets.getSprite("game1.kspr");
        scenes[1] = assets.getSprite("game2.kspr");
        scenes[2] = assets.getSprite("game3.kspr");
        scenes[3] = assets.getSprite("game5.kspr");
        menuBackground = assets.getSprite("menubg.kspr");
        softSprite1 = assets.getSprite("soft1.kspr");
        softSprite2 = assets.getSprite("soft2.kspr");
        setCommandListener(this);
    }

    /**
     * This must be called before paint reaches STATE_INTRO, STATE_SLEEP or STATE_STATS, which draw
     * faceSprites 0 to 2, and before STATE_RETRIEVING, which reads faceSelections 0 to 2.
     */
    public void setFaces(Sprite faceSprites[], int faceSelections[], int genderIndex)
    {
        this.genderIndex = genderIndex;
        this.faceSprites = faceSprites;
        this.faceSelections = faceSelections;
    }

    /**
     * Lowers skill, fullness, mood and appearance for elapsedMillis of play, or raises mood when
     * resting. Every rate spreads a full 65535 change over a fixed span, computed in long and
     * truncated. So 1000 ms awake takes fullness down by 1000*65535/172800000, which truncates to
     * 0.
     */
    public void decayStats(long elapsedMillis, boolean resting, boolean sleeping)
    {
        ageMillis += elapsedMillis * 5L; // the star ages five times faster than the elapsed time

        if(!sleeping)
        {
            // skill fades over two weeks
            skill -= elapsedMillis *65535L/ 1209600000L;
            // Each decrease is clamped at -65535; the subtraction is in long and narrowed back to
            // int by the compound assignment.
            if(skill < -65535)
                skill = -65535;

            // Awake, fullness falls by 65535 over 172800000 ms, two days.
            fullness -= elapsedMillis *65535L/172800000L;
            if(fullness < -65535)
                fullness = -65535;
        } else
        {
            // Asleep, the same drop takes a week. A tour passes ONE_WEEK with sleeping set, which
            // takes exactly 65535 from fullness, 38228 from mood and 10922 from appearance, and
            // leaves skill unchanged.
            fullness -= elapsedMillis *65535L/ONE_WEEK;
            if(fullness < -65535)
                fullness = -65535;
        }

        if(!resting)
        {
            // mood normally falls
            if(!sleeping)
            {
                // Awake and not resting, mood loses 65535 over 129600000 ms, 36 hours, and
                // appearance loses it over 14515200000 ms, 168 days.
                mood -= elapsedMillis *65535L/129600000;
                if(mood < -65535)
                    mood = -65535;
                // appearance slowly decays
                appearance -= elapsedMillis *65535L/14515200000L;
                if(appearance < -65535)
                    appearance = -65535;
            } else
            {
                // mood normally falls
                mood -= elapsedMillis *65535L/1036800000;
                if(mood < -65535)
                    mood = -65535;
                // appearance slowly decays
                appearance -= elapsedMillis *65535L/3628800000L;
                if(appearance < -65535)
                    appearance = -65535;
            }
        } else
        {
            // mood rises when resting
            if(fullness > -32768)
            {
                // With fullness above -32768, mood regains 65535 in 36000000 ms, ten hours;
                // hungrier than that, it takes twenty hours. Either way it is capped at 65535.
                mood += elapsedMillis *65535L/36000000;
                if(mood > 65535)
                    mood = 65535;
            } else
            {
                // recovery is slower when famished
                mood += elapsedMillis *65535L/72000000;
                if(mood > 65535)
                    mood = 65535;
            }
            // appearance slowly decays
            appearance -= elapsedMillis *65535L/7257600000L;
            if(appearance < -65535)
                appearance = -65535;
        }
    }

	/**
	 * Runs the canvas on its own thread until looping is cleared. Each pass may perform the
	 * network exchange, then advances the Random and repaints.
	 */
	public void run()
	{
		// This state is set before the menus exist; its repaint is harmless because paint returns
		// until started is true.
		setState(STATE_INTRO);

        this.mainMenu = new MenuList(assets, this, this.mainMenuItems, null,0);
        this.rehearseMenu = new MenuList(assets, this, this.danceNames, this.rehearsePrices,0);
        // Creates shopMenu from the current gearOwned flags.
        rebuildShopMenu();
        started = true;

        while(looping) 
        {
        	// Entered from the sleep screen. The exchange runs inside this loop, so repaints stop
        	// until it finishes and the retrieving screen stays drawn meanwhile.
        	if(state == STATE_RETRIEVING)
        	{
				try
				{
					// The 2000 ms wait matches inputDelay, so the retrieving splash stays up for
					// the whole time keys are ignored.
					Thread.sleep(2000);
				} catch(Exception e){}
        		// From here inputDelay stays -1 for the rest of the session. A non-negative
        		// elapsed time is never below it, so later splashes are not drawn and keys are no
        		// longer dropped.
        		inputDelay = -1;
				refresh();
				// rankResponse is null only before the first retrieval and becomes empty at once.
				// So registration is tried at most once per session, while the save and the score
				// submission below run on every retrieval.
				if(rankResponse == null)
				{
					requestFailed = false;
					rankResponse = "";
                    // Registration happens only while idResponse still holds the constructor's
                    // value. Once the stream is open, idResponse is cleared, so a failure while
                    // reading leaves it empty.
                    if (idResponse.equals("AABBCCDDAABBCCDDAABBCCDDAABBCCDD"))
					{
						try
						{
							// register the character and read back its id
							String regString = "";
							// The gender and the three face selections are joined as bare decimal
							// digits with no separator. For example, gender 1 with faces 2, 0, 3 gives
							// "1203".
							regString += genderIndex;
							regString += faceSelections[0];
							regString += faceSelections[1];
							regString += faceSelections[2];
							regString += "&name="+playerName.trim();

							String address = "http://www.ranking.example/Game/Game.nsf/register?OpenAgent&character="+regString;
                            System.out.println("trying: "+address);
							StreamConnection connection = null;
							InputStream inputStream = null;
							try
							{
								// An http address given to Connector.open yields a connection that
								// can be used as a StreamConnection for reading the reply body.
								connection = (StreamConnection)Connector.open(address);
								inputStream = connection.openInputStream();

								StringBuffer sb = new StringBuffer("");
								idResponse = "";
								int ch;

								// Bytes are read one at a time and cast to char, so each byte
								// becomes one character. Codes 0 to 31, such as line breaks, are
								// dropped, which leaves the reply on a single line.
								while((ch = inputStream.read()) !=-1 )
                                {
									if(ch >31)
										sb.append((char) ch);
                                }
                                idResponse = sb.toString();
							}
							finally
							{
								// These closes run whether the read ended normally or by an
								// exception; an exception then reaches the outer catch.
								if(inputStream!=null)
									inputStream.close();
								if(connection!=null)
									connection.close();
							}
						} catch(Exception e)
						{
							System.out.println("Exception: " + e.toString());
							// A failed registration skips the score submission and makes the rank
							// screen show "Unable to connect".
							requestFailed = true;
						}
                        System.out.println("done! :" + idResponse);
					}
                }
                // The save happens on every retrieval, before the score is sent. A non-zero
                // saveStatus makes the rank screen report full memory instead of the rank.
                saveStatus = recordStore.save(this);

				if(requestFailed == false)
				{
					try
					{
						System.out.println("about to try something");
						// submit the score and read back the rank

						    String ageString = 18+(ageMillis/ONE_YEAR)+"";
							// ageString is worked out as a number before the empty string turns it
							// into text, so ageMillis of 2.5 ONE_YEAR sends "20". The score sent
							// is fame and the id is the text registration returned.
							String address="http://www.ranking.example/Game/Game.nsf/submit?createdocument&id="+idResponse+"&score="+fame+"&age="+ageString;
							
							System.out.println("trying: "+address);

							StreamConnection connection = null;
							InputStream inputStream = null;
							try
							{
								connection = (StreamConnection)Connector.open(address);
								inputStream = connection.openInputStream();

								StringBuffer sb = new StringBuffer("");
								// Cleared once the stream is open, so a failure mid-read leaves an
								// empty rank, which the rank screen shows as "Unable to connect".
								rankResponse = "";
								int ch;

								while((ch = inputStream.read()) !=-1 )
                                {
									if(ch >31)
										sb.append((char) ch);
                                }
                                rankResponse = sb.toString();

							}
							finally
							{
								if(inputStream!=null)
									inputStream.close();
								if(connection!=null)
									connection.close();
							}
							System.out.println("Quit message! :" + rankResponse);
					} catch(Exception e)
					{
						requestFailed = true;
						System.out.println("Exception 2: "+e.toString());
					}
				}
				System.out.println("done 2!");

				// A key during the exchange has already gone back to the menu; the answer does not
				// take the screen from that choice.
				if(state == STATE_RETRIEVING)
					setState(STATE_MEMORY_OR_RANK);
        	}

			// Drawing a number on every frame advances the shared Random, so later rolls vary with
			// how many frames have passed.
			random.nextInt();

			refresh();

			try
			{
				// 50 ms between passes gives roughly twenty repaints a second.
				Thread.sleep(50);
			}
			catch(Exception e)
			{
			}
		}        
    }

    /**
     * Adds at most one label line for a stat, because the negative bands and the band from -5000
     * up never overlap. For example, mood -40000 gives "Jaded" (entry 1), mood 0 gives "Well
     * rested" (entry 3), and mood -7000 gives no line.
     */
    private void addStatLines(int stat, String name[])
    {
        if(stat <= -55535)
            statLines[statLineCount++] = name[2];
        else
        if(stat <= -32767)
            statLines[statLineCount++] = name[1];
        else
        if(stat <  -10000)
            statLines[statLineCount++] = name[0];

        // only six-entry lists have labels for positive values
        if(name.length == 6)
        {
            if(stat >= 57000)
                statLines[statLineCount++] = name[5];
            else
            if(stat >= 38000)
                statLines[statLineCount++] = name[4];
            else
            if(stat >=  -5000)
                statLines[statLineCount++] = name[3];
        }
    }

    private void addStatLine(String s)
    {
        statLines[statLineCount++] = s;
    }

    // Displays the pop star
    public void paint(Graphics g)
    {
        // Nothing is drawn until run has built the menus, or after the rank screen has been
        // accepted and looping cleared.
        if(!started)
        	return;
		if (!looping)
			return;
        // Undoing the current translation puts the origin at the canvas corner, so the white fill
        // covers the whole canvas. The next translate centres the SCREEN_WIDTH by SCREEN_HEIGHT
        // area; a canvas 20 px wider shifts it by 10 px.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.translate( (getWidth()-ZYBStar.SCREEN_WIDTH)>>1, (getHeight()-ZYBStar.SCREEN_HEIGHT)>>1);
        g.setColor(0, 0, 0);
        g.setFont(midlet.getLargeFont());

        // During the delay after an input, only the guests, shop, rehearse and retrieving states
        // show a scene sprite. The early return leaves every other non-menu state white with no
        // background.
        if( this.state != STATE_MENU )
        {
            if(System.currentTimeMillis() - lastInputTime < inputDelay)
            {
				if(this.state == STATE_GUESTS) {
					this.scenes[0].draw(g);
				}
				if (this.state == STATE_SHOP) {
					this.scenes[1].draw(g);
				} 
				if (this.state == STATE_REHEARSE) {
					this.scenes[2].draw(g);
				}
				if (this.state == STATE_RETRIEVING)
				{
					this.scenes[3].draw(g);
				}
				return;
            }
        }

        menuBackground.draw(g);

        // The intro and sleep screens both show sleepMessage beside the three faces, split at each
        // '|'.
        if( this.state == STATE_INTRO || this.state == STATE_SLEEP )
        {
            MenuScreen.positionFaces();
            for(int i = 0; i < 3; i++)
                faceSprites[i].draw(g);

            String theString = sleepMessage;

            // The line count is the number of '|' plus one, so three-line messages have two
            // separators.
            int numberOfTextLines = 1;
            for(int i = 0; i < theString.length(); i++)
            {
                if(theString.charAt(i) == '|')
                    numberOfTextLines++;
            }
            int textLineCount = 0;
            String textLineString = "";
            for(int i = 0; i < theString.length(); i++)
            {
                if(theString.charAt(i) == '|')
                {
                    // Shift binds looser than plus and minus, so x is (95 - width) >> 1, centring
                    // each line on x 47.5. y starts at 45 + (55 - lines*17)/2, which gives 47, 64
                    // and 81 for three lines, and 39 onward for four lines since -13/2 truncates
                    // to -6.
                    g.drawString(textLineString, 45+50-g.getFont().stringWidth(textLineString)>>1, 45+(55-(numberOfTextLines*17))/2 + textLineCount*17, Graphics.TOP | Graphics.LEFT);
                    textLineString = "";
                    textLineCount++;
                } else
                {
                    textLineString += theString.charAt(i);
                }
            }
            // The text after the last separator is still pending when the loop ends, so it is
            // drawn here.
            g.drawString(textLineString, 45+50-g.getFont().stringWidth(textLineString)>>1, 45+(55-(numberOfTextLines*17))/2 + textLineCount*17, Graphics.TOP | Graphics.LEFT);
        } else if(this.state == STATE_MENU)
        {
            mainMenu.drawList(g);
        } else if( this.state == STATE_GUESTS )
        {
            String theString = guestCount+" guests.";
            // (SCREEN_WIDTH - width) >> 1 centres the string across the play area; the same form
            // is used for every centred line below.
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 57, Graphics.TOP | Graphics.LEFT);
            theString = "";
            // Incomes of 100000 or more are shown in whole thousands, so 123456 appears as
            // "(123kc)".
            if( ticketIncome < 100000 )
                theString = "(+"+ticketIncome+"c)";
            else
                theString = "("+(ticketIncome/1000)+"kc)";
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 74, Graphics.TOP | Graphics.LEFT);
        } else if( this.state == STATE_GIG_RESULT )
        {
            // Uses the row and index chosen by the last tour in onConfirm; the lines are centred
            // across the full width.
            String theString = gigMessages[gigCategory][gigMessageIndex];

            int numberOfTextLines = 1;
            for(int i = 0; i < theString.length(); i++)
            {
                if(theString.charAt(i) == '|')
                    numberOfTextLines++;
            }
            int textLineCount = 0;
            String textLineString = "";
            for(int i = 0; i < theString.length(); i++)
            {
                if(theString.charAt(i) == '|')
                {
                    g.drawString(textLineString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(textLineString)>>1, 45+(55-(numberOfTextLines*17))/2 + textLineCount*17, Graphics.TOP | Graphics.LEFT);
                    textLineString = "";
                    textLineCount++;
                } else
                {
                    textLineString += theString.charAt(i);
                }
            }
            g.drawString(textLineString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(textLineString)>>1, 45+(55-(numberOfTextLines*17))/2 + textLineCount*17, Graphics.TOP | Graphics.LEFT);
        } else if( this.state == STATE_EVENT )
        {
            // eventMessage is set by rollRandomEvent just before this state is entered.
            String theString = eventMessage;

            int numberOfTextLines = 1;
            for(int i = 0; i < theString.length(); i++)
            {
                if(theString.charAt(i) == '|')
                    numberOfTextLines++;
            }
            int textLineCount = 0;
            String textLineString = "";
            for(int i = 0; i < theString.length(); i++)
            {
                if(theString.charAt(i) == '|')
                {
                    g.drawString(textLineString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(textLineString)>>1, 45+(55-(numberOfTextLines*17))/2 + textLineCount*17, Graphics.TOP | Graphics.LEFT);
                    textLineString = "";
                    textLineCount++;
                } else
                {
                    textLineString += theString.charAt(i);
                }
            }
            g.drawString(textLineString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(textLineString)>>1, 45+(55-(numberOfTextLines*17))/2 + textLineCount*17, Graphics.TOP | Graphics.LEFT);
        } else if( this.state == STATE_SHOP )
        {
            shopMenu.drawList(g);
        } else if( this.state == STATE_BOUGHT || this.state == STATE_REHEARSED )
        {
            String theString;
            // purchaseVerb and purchaseNoun are set by onConfirm for both buying and rehearsing,
            // so one screen serves both states.
            theString = this.purchaseVerb;            
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 57, Graphics.TOP | Graphics.LEFT);

            theString = this.purchaseNoun;
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 74, Graphics.TOP | Graphics.LEFT);
        } else if( this.state == STATE_SHOP_FAIL || this.state == STATE_REHEARSE_FAIL )
        {
            String theString;
            theString = "Not enough";
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 57, Graphics.TOP | Graphics.LEFT);
            theString = "credits";
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 74, Graphics.TOP | Graphics.LEFT);
        } else if( this.state == STATE_REHEARSE )
        {
            rehearseMenu.drawList(g);
        } else if( this.state == STATE_RETRIEVING )
        {
            String theString;
            theString = "Retrieving";
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 57, Graphics.TOP | Graphics.LEFT);
            theString = "data...";
            g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 74, Graphics.TOP | Graphics.LEFT);
        } else if( this.state == STATE_MEMORY_OR_RANK )
        {
            String theString;
            // A failed save is reported before anything about the network; the rank is shown only
            // when the request succeeded and returned text.
            if( saveStatus != 0 )
            {
                theString = "Memory";
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 57, Graphics.TOP | Graphics.LEFT);
                theString = "full.";
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 74, Graphics.TOP | Graphics.LEFT);
            } else if( requestFailed ==true || rankResponse == null || rankResponse.length() <= 0 )
            {
                theString = "Unable to";
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 49, Graphics.TOP | Graphics.LEFT);
                theString = "connect";
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 66, Graphics.TOP | Graphics.LEFT);
                theString = "(game saved)";
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 82, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                theString = "Your rank:";
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 57, Graphics.TOP | Graphics.LEFT);
                theString = rankResponse;
                g.drawString(theString, ZYBStar.SCREEN_WIDTH-g.getFont().stringWidth(theString)>>1, 74, Graphics.TOP | Graphics.LEFT);
            }
        } else if( this.state == STATE_STATS )
        {
            String theString;

            // Page 0 shows faces, name and age, page 1 shows fame and credits, and pages 2 onward
            // show statLines five at a time.
            if( statPage == 0 )
            {
                MenuScreen.positionFaces();
                for(int i = 0; i < 3; i++)
                    faceSprites[i].draw(g);

                theString = playerName;
                g.drawString(theString, 13, 57, Graphics.TOP | Graphics.LEFT);

                // Age counts whole ONE_YEAR spans of game time: a tour adds 35 days, so the age
                // first reads 19 after 11 tours.
                theString = "Age: "+(18+(ageMillis/ONE_YEAR));
                g.drawString(theString, 13, 74, Graphics.TOP | Graphics.LEFT);
            } else if( statPage == 1 )
            {
                theString = "Fame: "+fame;
                g.drawString(theString, 13, 57, Graphics.TOP | Graphics.LEFT);

                // Credits of 100000 or more are shown as "a lot" instead of a number.
                if( credits < 100000 )
                    theString = "Credits: "+credits;
                else
                    theString = "Credits: a lot";
                g.drawString(theString, 13, 74, Graphics.TOP | Graphics.LEFT);
            } else
            {
                int thisPageLines = statLineCount-(statPage-2)*5;
                if( thisPageLines > 5 )
                    thisPageLines = 5;
                // Only lines longer than one character count towards centring. The " " pad lines
                // still take a 17 px slot but do not shift the block, so three labels plus two
                // pads start at y 47.
                int numberOfTextLines = 0;
                for( int i=0; i<thisPageLines; i++)
                    if( statLines[i+(statPage-2)*5].length() > 1)
                        numberOfTextLines++;
                for( int i=0; i<thisPageLines; i++ )
                {
                    g.drawString(statLines[i+(statPage-2)*5], 10, 45+17*i+(55-(numberOfTextLines*17))/2, Graphics.TOP | Graphics.LEFT);
                }
            }


            // Page 0 shows only the lower arrow, the last page only the upper one, and middle
            // pages both; statPageCount is at least 2, so page 0 is never the last.
            if( statPage == 0 )
            {
                arrowSprite.setPosition(152, 55+54);
                arrowSprite.setFrame(1);
                arrowSprite.draw(g);
            } else if( statPage == statPageCount-1 )
            {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(152, 55-45);
                arrowSprite.draw(g);
            } else
            {
                arrowSprite.setPosition(152, 55+54);
                arrowSprite.setFrame(1);
                arrowSprite.draw(g);
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(152, 55-45);
                arrowSprite.draw(g);
            }
        }

        // Resets the translation so later drawing on this Graphics starts from the canvas corner.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Switches to a state and rebuilds the soft commands to suit it, then repaints.
     */
    private void setState(int state)
    {
        this.state = state;

        hasLeftCommand = false;
        hasRightCommand = false;
        leftLabel = "Select";
        rightLabel = "Back";
        // Message screens get a single Accept, the shop and rehearse lists get Select and Back,
        // the main menu gets Select, stats gets only Back, and the retrieving state gets none.
        if( state == STATE_INTRO || state == STATE_BOUGHT || state == STATE_REHEARSED || state == STATE_SHOP_FAIL || state == STATE_REHEARSE_FAIL || state == STATE_SLEEP || state == STATE_GIG_RESULT || state == STATE_EVENT||state == STATE_GUESTS || state == STATE_MEMORY_OR_RANK)
        {
            hasLeftCommand = true;
            leftLabel = "Accept";
        } else if( state == STATE_SHOP || state == STATE_REHEARSE )
        {
            hasLeftCommand = true;
            hasRightCommand = true;
        } else if( state == STATE_MENU )
        {
            hasLeftCommand = true;
        } else if( state == STATE_STATS )
        {
            hasRightCommand = true;
        }


        if( hasLeftCommand )
        {
            if( leftCommand != null )
                removeCommand(leftCommand);
            // A fresh Command is made each time because its label is fixed when it is built; the
            // old one is removed first, so only one left command is shown.
            leftCommand = new Command(leftLabel, Command.SCREEN, 1);
            addCommand(leftCommand);
        } else
        {
            removeCommand(leftCommand);
            leftCommand = null;
        }

        if( hasRightCommand )
        {
            if( rightCommand != null )
                removeCommand(rightCommand);
            // Command.BACK marks this as the back action.
            rightCommand = new Command(rightLabel, Command.BACK, 1);
            addCommand(rightCommand);
        } else
        {
            removeCommand(rightCommand);
            rightCommand = null;
        }
        
        refresh();
    }



    /**
     * rollRandomEvent checks this first, so its search for a random owned item always has one to
     * find.
     */
    private boolean hasGear()
    {
        for(int i = 0; i < gearOwned.length; i++)
        {
            if(gearOwned[i])
                return true;
        }

        return false;
    }
    /**
     * Rolls 0 to 99. With gear, 0–8 breaks an item, 9–12 is the bus, 13–14 the fan club, 15 the
     * prize, 16 the parents and 17–20 an injury; without gear, 0–12 all reach the bus. It returns
     * true only when something changed and eventMessage was set.
     */
    public boolean rollRandomEvent()
    {
        int RNDint = Math.abs(random.nextInt())%100;
        if( RNDint <= 8 && hasGear() )
        {
            // damage to equipment

            int i;
            do
            {
                // Keeps drawing indexes until it hits an owned item.
                i = Math.abs(random.nextInt()) % gearOwned.length;
            } while(gearOwned[i] == false);
            RNDint = Math.abs(random.nextInt())%100;

            if( RNDint < 50 )
                eventMessage = "The|"+gearKeys[i]+"|is dodgy";
            else
                eventMessage = "The|"+gearKeys[i]+"|died";
            gearOwned[i] = false;
            // Both messages remove the item; its value comes off gearValue, and rebuilding the
            // shop puts it back on sale.
            gearValue -= gearValues[i];
            rebuildShopMenu();
            return true;
        } else if ( RNDint <= 12 )
        {
            // bus fixes
            int price = Math.abs(random.nextInt())%4000+1000;
            // The fee is 1000 to 4999. If credits do not exceed it, nothing happens and false is
            // returned, so a poor player skips the event.
            if( credits > price )
            {
                eventMessage = "The tour bus|crashed.|Fix fee: "+price+"c";
                credits -= price;
                return true;
            }
        } else if ( RNDint <= 14 )
        {
            // fan club support donation
            int donation = Math.abs(random.nextInt())%4000+1000;
            // A donation of 1000 to 4999 credits, which also raises fame by a tenth rounded down,
            // so fame below 10 gains nothing.
            eventMessage = "Your fanclub|awards you|"+donation+"c";
            credits += donation;
            // A sum past Integer.MAX_VALUE wraps negative; that case is pinned to
            // Integer.MAX_VALUE. The same check follows each credit gain.
            if( credits < 0 )
                credits  =  Integer.MAX_VALUE;
            fame += (fame/10);
            return true;
        } else if ( RNDint <= 15 )
        {
            // talent prize
            int prize = Math.abs(random.nextInt())%2000+500;
            // A prize of 500 to 2499 credits plus a twentieth more fame.
            eventMessage = "You won a|talent price of|"+prize+"c";
            credits += prize;
            if( credits < 0 )
                credits  =  Integer.MAX_VALUE;
            fame += (fame/20);
            return true;
        } else if ( RNDint <= 16 )
        {
            // visited by mom and dad

            int loan = Math.abs(random.nextInt())%500+100;
            // A gift of 100 to 599 credits, paid for with a twentieth of fame.
            eventMessage = "Mom and Dad|came by with|"+loan+"c";
            credits += loan;
            if( credits < 0 )
                credits  =  Integer.MAX_VALUE;
            fame -= (fame/20);
            return true;
        } else if ( RNDint <= 20 )
        {
            // player injury; reduces skill
            eventMessage = injuryMessages[Math.abs(random.nextInt())%injuryMessages.length];
            // Takes 5000 to 9999 from skill, with no lower clamp here.
            skill -= ( 5000+(Math.abs(random.nextInt())%5000) );
            return true;
        }

        // About 79 rolls in 100 reach this point and give no event.
        return false;
    }

    /**
     * Keys are ignored during the post-input splash. KEY_LEFT_SOFT is Accept and KEY_RIGHT_SOFT is
     * Back, as mapped by commandAction. KEY_UP pages up the stats and KEY_DOWN pages down.
     */
    public void keyPressed(int keyCode)
    {
        // Keys are dropped while the splash is timing out; once run sets inputDelay to -1, this
        // test never holds.
        if( System.currentTimeMillis() - lastInputTime < inputDelay )
            return;

        // Accepting the sleep screen starts the save, registration and score exchange in run.
        if( state == STATE_SLEEP )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
            {
                // Setting the time starts the 2 s splash that run waits out.
                setState(STATE_RETRIEVING);
                lastInputTime = System.currentTimeMillis();
            }
        } else if( state == STATE_INTRO || state == STATE_BOUGHT || state == STATE_REHEARSED )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
                setState(STATE_MENU);
        } else if( state == STATE_MENU )
        {
            mainMenu.handleKey(keyCode);
        } else if( state == STATE_SHOP )
        {
            shopMenu.handleKey(keyCode);
        } else if( state == STATE_REHEARSE )
        {
            rehearseMenu.handleKey(keyCode);
        } else if( state == STATE_STATS )
        {
            if( keyCode == ZYBStar.KEY_RIGHT_SOFT )
                setState(STATE_MENU);
            if (keyCode==ZYBStar.KEY_UP)
            {
                if (statPage>0)
                    statPage--;
            }
            if (keyCode==ZYBStar.KEY_DOWN)
            {
                if (statPage<statPageCount-1)
                    statPage++;
            }
        } else if( state == STATE_GUESTS )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
                setState(STATE_GIG_RESULT);
        } else if( state == STATE_GIG_RESULT )
        {
            // A tour ends with a roll for a random event; the event screen appears only when the
            // roll changed something.
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
            {
                if(rollRandomEvent())
                    setState(STATE_EVENT);
                else
                    setState(STATE_MENU);
            }
        } else if( state == STATE_EVENT )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
                setState(STATE_MENU);
        } else if( state == STATE_MEMORY_OR_RANK )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
            {
            	// rankResponse is not null after a retrieval, so Accept here clears looping, which
            	// ends run's loop and blanks paint.
            	if (rankResponse != null)
            		looping = false;
            }
        } else if( state == STATE_SHOP_FAIL )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
                setState(STATE_SHOP);
        } else if( state == STATE_REHEARSE_FAIL )
        {
            if( keyCode == ZYBStar.KEY_LEFT_SOFT )
                setState(STATE_REHEARSE);
        } else
        {
            // Only STATE_RETRIEVING reaches this branch; after its splash, any key returns to the
            // menu, and a reply that arrives later then stays off screen.
            setState(STATE_MENU);
        }
    }

    /**
     * Multiplies two 16.16 fixed-point values through a long so the product does not overflow:
     * mulFixed(32768, 131072), 0.5 times 2.0, gives 65536, 1.0.
     */
    private int mulFixed(int lhs, int rhs)
    {
        return ((int)(((long)lhs*rhs)/65536L));
    }

    /**
     * Divides in 16.16 fixed point: divFixed(1, 2) gives 32768, 0.5. onConfirm passes both
     * arguments already shifted left by 16, so their ratio comes back as a fixed-point fraction.
     */
    private int divFixed(long lhs, long rhs)
    {
        return (int)((lhs*65536L)/rhs);
    }

    /**
     * Rebuilds the shop as meals, then unowned gear in gearOwned order, then upgrades, with prices
     * in step. Owning Guitar and Drums leaves ten entries, with Headset at index 3 and Makeup at
     * 7. A new shopMenu object replaces the old one.
     */
    private void rebuildShopMenu()
    {
        int gearCount;

        gearCount = 0;
        for(int i = 0; i < gearOwned.length; i++)
        {
            if(!gearOwned[i])
                gearCount++;
        }

        // Get the shop menu options right
        shopNames = new String[mealNames.length + upgradeNames.length + gearCount];
        shopPrices = new int[mealPrices.length + upgradePrices.length + gearCount];

        for(int i = 0; i < mealNames.length; i++)
        {
            shopNames[i] = mealNames[i];
            shopPrices[i] = mealPrices[i];
        }

        int arrayPos = 0;
        for(int i = 0; i < gearOwned.length; i++)
        {
            if( !gearOwned[i] )
            {
                shopNames[arrayPos+mealNames.length] = gearNames[i];
                shopPrices[arrayPos+mealNames.length] = gearPrices[i];
                arrayPos++;
            }
        }

        for(int i = 0; i < upgradeNames.length; i++)
        {
            shopNames[mealNames.length+gearCount+i] = upgradeNames[i];
            shopPrices[mealNames.length+gearCount+i] = upgradePrices[i];
        }

        shopMenu = new MenuList(assets, this, shopNames, shopPrices,0);
    }

    public void onConfirm(MenuList menu, int option, String text)
    {
        if( menu == mainMenu )
        {
            statPage = 0;
            // The main-menu index is used as the state number, which relies on the constants 0 to
            // 4 matching mainMenuItems.
            setState(option);
            if( state == STATE_SLEEP )
            {
                // Picked when the sleep screen is entered, so each visit may show a different
                // line.
                sleepMessage = sleepMessages[ Math.abs(random.nextInt())% sleepMessages.length ];
            }
            if( state == STATE_STATS )
            {
                // The stat lines are rebuilt from the current levels each time the stats screen
                // opens, starting on page 0.
                statLineCount = 0;

                addStatLines(mood, restLabels);
                addStatLines(fullness, hungerLabels);
                addStatLines(skill, skillLabels);
                addStatLines(appearance, appearanceLabels);

                int gearCount = 0;
                for( int i=0; i<gearOwned.length; i++)
                {
                    if( gearOwned[i] )
                        gearCount++;
                }
                if( gearCount > 0 )
                {
                    // Pads with " " lines to a multiple of five so that "Gear:" starts its own
                    // page; four labels get one pad.
                    while((statLineCount % 5) != 0)
                        addStatLine(" ");
                    addStatLine("Gear:");
                    for( int i=0; i<gearOwned.length; i++)
                    {
                        if( gearOwned[i] )
                            addStatLine(gearNames[i]);
                    }
                }

                // Pages are the two fixed ones plus enough for the lines: four labels, one pad,
                // "Gear:" and two items make 8 lines and 4 pages.
                if( statLineCount == 0 )
                    statPageCount = 2;
                else
                {
                    statPageCount = 2+(statLineCount/5);
                    if( (statLineCount%5) > 0 )
                        statPageCount += 1;
                }
            } else
            {
                if (state == STATE_GUESTS)
                {

                    // At fame 0 this gives 50 to 89 guests; it grows with fame and is capped at
                    // 50000.
                    guestCount = fame*3 + (Math.abs(random.nextInt())%((fame+1)*40)) + 50;
                    if( guestCount > 50000 )
                        guestCount = 50000;

                    // Each guest pays 6 credits plus one more per 130 fame, so 60 guests at fame 0
                    // bring 360.
                    ticketIncome = guestCount*(6+fame/130);

                    // Quality multiplies five 16.16 factors. The fullness factor is near 1.0 at
                    // zero fullness and falls towards 0 as fullness nears plus or minus 65535; the
                    // mood, appearance and skill factors run from 0 to about 2.0; gear adds up to
                    // 65521, about 1.0. With all levels at zero and no gear, quality is 65533.
                    int gigQuality =    mulFixed( mulFixed( mulFixed( mulFixed( (65535-Math.abs(fullness))
            																  , (65535+mood))
            															      , (65535+appearance))
                    																  , (gearValue+65536))
                    																  , (skill+65536));

                    gigCategory = 1;
                    // Below 0.5 the tour loses fame. The loss level is quality scaled by (40000 -
                    // guests)/40000: quality 16384 and 20000 guests give 16384 times 32768, which
                    // is 8192, or 0.125.
                    if( gigQuality < ((65536)>>1) ) // if quality is less than 0.5
                    {
                        int fameLossLevel = mulFixed( gigQuality
                    															  , divFixed( (long)(40000-guestCount)<<16
                    																		                    , 40000L<<16)
                    																		                    
                    																);
                        int oldFame = fame;
                        fame = mulFixed(fameLossLevel, fame<<16);
                        fame = fame>>16;

                        // However low the loss level, fame keeps at least half its old value. Fame
                        // 100 at level 8192 computes 12, which is raised to 50.
                        if( (fame<<1) < oldFame )
                            fame = oldFame>>1;

                        // Ticket income is scaled by the same loss level and kept at 50 or more.
                        ticketIncome = mulFixed(ticketIncome, fameLossLevel);

                        if(ticketIncome < 50)
                            ticketIncome = 50;
                        // A loss level above 0.25 picks the milder row 1.
                        if(fameLossLevel > (32768>>1))
                            gigCategory = 1;
                        else
                            gigCategory = 0;
                    } else // if quality is more than 0.5
                    {
                        // The rise is (quality/4 + 98304)/4369, so the zero-stats quality 65533
                        // gives 114687/4369, which is 26.
                        int fameRise = ((gigQuality/4)+98304); // +96k
                    
                    
                        fameRise = fameRise/4369;
                        if(fameRise>250)
                            fameRise = 250;
                        // Row 3 needs a rise of 33 or more, which means quality of at least
                        // 183492, about 2.8.
                        if( fameRise > 32 )
                            gigCategory = 3;
                        else
                            gigCategory = 2;


                        // The rise is capped at a quarter of fame but is always at least 1, so
                        // fame 40 gains 10 and fame 0 gains 1.
                        if( fameRise > (fame>>2) )
                            fameRise = (fame>>2);
                        if(gigCategory > gigMessages[gigCategory].length-1)
                            gigCategory = gigMessages[gigCategory].length-1;

                        if(fameRise <= 0)
                            fameRise = 1;
                        fame += fameRise;
                    }

                    if(ticketIncome < 50)
                        ticketIncome = 50;

                    // The index is drawn after the row is final, so it always fits that row.
                    gigMessageIndex = Math.abs(random.nextInt())%gigMessages[gigCategory].length;

                    credits += ticketIncome;
                    if( credits < 0 )
                        credits  =  Integer.MAX_VALUE;

                    // Each tour then passes a week of sleep-rate decay, as traced in decayStats,
                    // and adds five weeks of age.
                    decayStats(ONE_WEEK, false, true);

                    if(fame < 0)
                        fame = 0;

                    // The save's result is not kept here; only the retrieval save sets saveStatus.
                    recordStore.save(this);
                }


                // After sleep, lastInputTime is set far in the past so no splash hides the sleep
                // message; other choices start the splash from now.
                if( state == STATE_SLEEP )
                    lastInputTime = -1;
                else
                    lastInputTime = System.currentTimeMillis();
            }
        }
        if( menu == shopMenu )
        {
            // option indexes shopPrices, which rebuildShopMenu built in the same order as the list
            // just shown.
            if(credits >= shopPrices[option])
            {
                credits -= shopPrices[option];
                purchaseVerb = "You scored";
                // Items are matched by their label, so these strings must equal the names in
                // mealNames, gearNames and upgradeNames; fullness has no upper cap here.
                if( text.equals("Mini meal") )
                {                
                    fullness += 20000;
                    purchaseNoun = "a mini meal";
                }
                if( text.equals("Large meal") )
                {
                    fullness += 40000;
                    purchaseNoun = "a large meal";
                }
                if( text.equals("Mega meal") )
                {
                    fullness += 60000;
                    purchaseNoun = "a mega meal";
                }

                if( text.equals("Headset") )
                {
                    gearValue += gearValues[0]; // new items increase gear value; here, 5% of 62400
                    gearOwned[0] = true;
                    // Rebuilding takes the bought item off the list; the later branch tests still
                    // compare menu against rehearseMenu and are unaffected.
                    rebuildShopMenu();
                    purchaseNoun = "a headset";
                }
                if( text.equals("Guitar") )
                {
                    gearValue += gearValues[1]; // new items increase gear value
                    gearOwned[1] = true;
                    rebuildShopMenu();
                    purchaseNoun = "a guitar";
                }
                if( text.equals("Bass") )
                {
                    gearValue += gearValues[2]; // new items increase gear value
                    gearOwned[2] = true;
                    rebuildShopMenu();
                    purchaseNoun = "a bass";
                }
                if( text.equals("Drums") )
                {
                    gearValue += gearValues[3]; // new items increase gear value
                    gearOwned[3] = true;
                    rebuildShopMenu();
                    purchaseNoun = "drums";
                }
                if( text.equals("Keyboard") )
                {
                    gearValue += gearValues[4]; // new items increase gear value
                    gearOwned[4] = true;
                    rebuildShopMenu();
                    purchaseNoun = "a keyboard";
                }
                if( text.equals("Decks") )
                {
                    gearValue += gearValues[5]; // new items increase gear value
                    gearOwned[5] = true;
                    rebuildShopMenu();
                    purchaseNoun = "new decks";
                }

                if( text.equals("Makeup") )
                {
                    appearance += 11000;             
                    purchaseNoun = "a Makeup Kit";
                }
                if( text.equals("Stylist") )
                {
                    appearance += 22000;
                    purchaseNoun = "a stylist";
                }
                if( text.equals("New Threads") )
                {
                    appearance += 32000;
                    purchaseNoun = "new threads";
                }

                // Appearance is capped at 65535 after any upgrade.
                if( appearance > 65535 )
                    appearance = 65535;
                
                setState(STATE_BOUGHT);
                // The save happens only after a successful purchase; a failed one just shows the
                // "Not enough credits" screen.
                recordStore.save(this);
            } else {
                setState(STATE_SHOP_FAIL);
            }
        }
        if( menu == rehearseMenu )
        {
            if(credits >= rehearsePrices[option])
            {
                credits -= rehearsePrices[option];
                purchaseVerb = "You rehearsed";
                if( text.equals("Dance") )
                {                
                    // Skill grows by 4369 per level of the option, 65535/15, so Break Dance adds
                    // 21845, a third of 65535; skill has no upper cap here.
                    skill += 4369;
                    appearance += 1000;
                    purchaseNoun = "dancing";
                }
                if( text.equals("Choreography") )
                {
                    skill += 4369*2;
                    appearance += 1500;
                    purchaseNoun = "your choreography";
                }
                if( text.equals("Your Set") )
                {
                    skill += 4369*3;
                    appearance += 2000;
                    purchaseNoun = "your set";
                }
                if( text.equals("Stagedive") )
                {
                    skill += 4369*4;
                    appearance += 2500;
                    purchaseNoun = "stagediving";
                }
                if( text.equals("Break Dance") )
                {
                    skill += 4369*5;
                    appearance += 3000;
                    purchaseNoun = "break dance";
                }

                if( appearance > 65535 )
                    appearance = 65535;
                setState(STATE_REHEARSED);
                recordStore.save(this);
            }
            else
            {
                setState(STATE_REHEARSE_FAIL);
            }
        }
    }

    /**
     * Back from any list, shop, rehearse or main, returns to the main menu.
     */
    public void onCancel(MenuList menu, int option, String text)
    {   	
        setState(STATE_MENU);
    }


    /**
     * Turns the two soft commands into the same key codes keyPressed handles, so commands and
     * direct key presses follow one path.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == rightCommand)
            keyPressed(ZYBStar.KEY_RIGHT_SOFT);
        if(command == leftCommand)
            keyPressed(ZYBStar.KEY_LEFT_SOFT);
    }

}
