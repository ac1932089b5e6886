/*
 * Runs the pre-game menu as a state machine over the STATE_ constants: main list, instructions,
 * high scores, overwrite prompt, gender, name entry and appearance. run repaints every 50 ms,
 * commits a pending name letter after one idle second, and does the high-score download that
 * onConfirm requests through fetchScoresPending. Keys reach keyPressed directly or through
 * commandAction. keyPressed handles the screen's own states and passes list states to a MenuList,
 * which calls back onConfirm or onCancel. The loop ends when looping goes false, after Continue,
 * Exit or accepting the appearance, leaving the results in gameState, faceSelections and
 * exitRequested.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends PromptCanvas implements Runnable, CommandListener 
{
	public boolean running = false;
	public Sprite backgroundSprite;
	public Random random;
	public PopstarGame gameState;
	public ZYBStar midlet;
	public SaveStore saveManager;
	public SpriteLoader spriteLoader;
	public MenuList mainList;
	public MenuList overwriteList;
	public MenuList genderList;
	public Font font;
	public Sprite leftSoftSprite;
	public Sprite rightSoftSprite;
	public Sprite arrowSprite;
	public Sprite scrollArrowSprite;
	public String[] menuItems;
	public String[] yesNoItems;
	public String[] genderItems;
	public static final int STATE_MAIN = 1;
    public static final int STATE_SPARE2 = 2;
	public static final int STATE_RETRIEVING = 3;
	public static final int STATE_HIGH_SCORES = 4;
	public static final int STATE_OVERWRITE = 5;
	public static final int STATE_GENDER = 6;
	public static final int STATE_NAME = 7;
	public static final int STATE_APPEARANCE = 8;
	public static final int STATE_EXIT = 9;
	public static final int STATE_INSTRUCTIONS = 10;
    public int state;
	public int spareInt;
	public final int spareZero = 0, spareOne = 1;
	public boolean looping = true;
	public Sprite[] currentFaces = new Sprite[3];
	public boolean fetchScoresPending;
	public boolean loadFailed;
	public boolean exitRequested;
	public int genderIndex = 0;
	public boolean leftSoftEnabled;
	public boolean rightSoftEnabled;
	public Command leftCommand;
	public Command rightCommand;
	public String leftLabel;
	public String rightLabel;
	/**
	 * Rows are indexed by genderIndex and columns by featureIndex; each entry is how many frames
	 * that feature cycles through.
	 */
	public int[][] variantCounts = 
	{
		{3, 5, 3}, // BIRD
		{3, 3, 3}  // LAD
	};
	public int[] digitKeyCodes;
	public String[] keyLetters;
	public String[] instructionLines;
	public int instructionScroll=0;
	public int featureIndex;
	/**
	 * Static and shared by all instances; positionFaces and currentFaceSprites set their positions
	 * and frames in place.
	 */
	public static Sprite[] birdFaces = new Sprite[3];
	public static Sprite[] ladFaces = new Sprite[3];
	public int[] faceSelections = new int[3];
	/**
	 * Holds 30 pairs: even slots are drawn in the left column with a rank prefix, odd slots
	 * right-aligned.
	 */
	public String[] highScores = new String[60];
	public int highScoreScroll=0;
	/**
	 * Six slots of name entry; ' ' marks an empty slot and is drawn as a dot.
	 */
	public char[] nameChars;
	public int nameCursor;
	public int letterIndex;
	public int lastKey;
	/**
	 * Time of the last multi-tap press, or -1 when no letter is pending on the current slot.
	 */
	public long lastKeyTime;
    public boolean unusedFlag;

    public void refresh() 
	{
		this.repaint();
	}

	public MenuScreen(ZYBStar midlet,
		SpriteLoader spriteLoader,
		PopstarGame gameState,
		SaveStore saveManager,
		Random random)
	{
		exitRequested = false;
		// Index i pairs with keyLetters[i].
		digitKeyCodes = new int[] 
		{
			KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4,
			KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9
		};
		keyLetters = new String[] 
		{
			" ","!@#1","ABC2","DEF3","GHI4","JKL5","MNO6","PQRS7","TUV8","WXYZ9"
		};
		lastKeyTime = -1;
 	    instructionLines = new String[]
	    	{
				"You are about to",
				"launch into the",
				"music scene as an",  
				"internationally",  
				"worshiped and ", 
				"adored Star. The", 
				"public adores you, ", 
				"critics can't get",
				"enough of you -",
				"you can do no wrong.",
				"Touring is tough work", 
				"so before you hit", 
				"road you must first",
				"learn what it takes", 
				"to survive the rock", 
				"& roll lifestyle", 
				"while in studio and",
				"on the road. Use the ", 
				"left softkey for",
				"selections. The right", 
				"softkey will take you", 
				"back.",
				"Finally use the",
				"arrows to navigate.",
				"Have fun but",
				"remember.. it's a",
				"jungle out there.",
				" ",
				" ",
				" "
			};

		this.spriteLoader = spriteLoader;
		this.midlet = midlet;
		this.gameState = gameState;
		this.saveManager = saveManager;
		this.random = random;
		font = midlet.getLargeFont();
		backgroundSprite = spriteLoader.getSprite("menubg.kspr");
		
		// Initialize name characters
		nameChars = new char[6];
		for (int i = 0; i < nameChars.length; i++)
		{
			nameChars[i] = ' ';
		}
		arrowSprite = spriteLoader.getSprite("arrow1.kspr");
		leftSoftSprite = spriteLoader.getSprite("soft1.kspr");
		rightSoftSprite = spriteLoader.getSprite("soft2.kspr");
		scrollArrowSprite = spriteLoader.getSprite("arrow2.kspr");
		
		String[] menuItemsWithCont = 
			{
				"New game",
				"Continue",
				"High scores",
				"Instructions",
				"Exit",
			};
		String[] menuItemsGame = 
			{
				"New game",
				"High scores",
				"Instructions",
				"Exit",
			};
		yesNoItems = 
			new String[] 
			{ 
					"Yes", 
					"No" };
		genderItems = new String[] 
		{
			"Lad", 
			"Bird" 
		};
		// With a save present, "Continue" is added and preselected as row 1 below.
		if (saveManager.exists())
			menuItems = menuItemsWithCont;
		else
			menuItems = menuItemsGame;
		mainList = new MenuList(
				spriteLoader,
				this,
				menuItems,
				null,
				0);
		overwriteList = new MenuList(
				spriteLoader,
				this,
				yesNoItems,
				null,
				9);
		genderList = new MenuList(
				spriteLoader,
				this,
				genderItems,
				null,
				9);
		
		if (saveManager.exists())
			mainList.selectedRow = 1;
		for (int i = 1; i < 4; i++)
		{
			ladFaces[i - 1] = spriteLoader.getSprite("bface" + i + ".kspr");
			birdFaces[i - 1] = spriteLoader.getSprite("gface" + i + ".kspr");
		}
		// Every feature starts on frame 1, which is within range for all entries of variantCounts.
		for (int i = 0; i < faceSelections.length; i++)
		{
			faceSelections[i] = 1;
		}
		for (int i = 0; i < 3; i++)
		{
			birdFaces[i].setFrame(faceSelections[i]);
			ladFaces[i].setFrame(faceSelections[i]);
		}
		setState(STATE_MAIN);
		this.setCommandListener(this);
	}

	/**
	 * Places lad faces in a column at x 81, y 12, 48 and 84, and bird faces at fixed individual
	 * spots.
	 */
	public static void positionFaces()
	{
		for (int i = 0; i < 3; i++)
		{
			ladFaces[i].setPosition(81, 12 + (i * 36));
			if (i == 0)
				birdFaces[i].setPosition(81, 12);
			if (i == 1)
				birdFaces[i].setPosition(100, 54);
			if (i == 2)
				birdFaces[i].setPosition(100, 72);
		}
	}
	
	/**
	 * Rebuilds both soft-key Commands on every call, removing the old one first so each side holds
	 * one Command. Calling setState(state) with the same state refreshes labels, e.g. name entry's
	 * "Back"/"Clear".
	 */
	private void setState(int state)
	{
		this.state = state;
		leftSoftEnabled = false;
		rightSoftEnabled = false;
		leftLabel = "Select";
		rightLabel = "Back";
		if (state == STATE_MAIN)
			leftSoftEnabled = true;
		if (state == STATE_OVERWRITE || state == STATE_GENDER)
		{
			leftSoftEnabled = true;
			rightSoftEnabled = true;
		}
		if (state == STATE_INSTRUCTIONS || state == STATE_HIGH_SCORES)
			rightSoftEnabled = true;
		if (state == STATE_NAME)
		{
			leftLabel = "Accept";
			if (nameCursor == 0)
				rightLabel = "Back";
			else
				rightLabel = "Clear";
			leftSoftEnabled = true;
			rightSoftEnabled = true;
		}
		if (state == STATE_APPEARANCE)
		{
			// Entering appearance always resets the highlighted feature to hair.
			featureIndex = 0;
			leftLabel = "Accept";
			rightLabel = "Back";
			leftSoftEnabled = true;
			rightSoftEnabled = true;
		}
		if (leftSoftEnabled)
		{
			if (leftCommand != null)
				this.removeCommand(leftCommand);
			leftCommand = new Command(leftLabel, Command.SCREEN, 1);
			this.addCommand(leftCommand);
		}
		else
		{
			this.removeCommand(leftCommand);
			leftCommand = null;
		}
		if (rightSoftEnabled)
		{
			if (rightCommand != null)
				this.removeCommand(rightCommand);
			rightCommand = new Command(rightLabel, Command.BACK, 1);
			this.addCommand(rightCommand);
		}
		else
		{
			this.removeCommand(rightCommand);
			rightCommand = null;
		}
	}

	public void run()
	{
		leftSoftEnabled = true;

		lastKey = -1;
		running = true;
		while (looping)
		{
			// Draws one value per 50 ms tick, so later random results depend on how long the menu
			// stayed open.
			random.nextInt();

			this.refresh();
			try
			{
				Thread.sleep(50);
			}
			catch (Exception e)
			{
			}
			// Multi-tap timeout: one second after the last digit, the letter is committed by
			// moving the cursor on, clamped to the sixth slot.
			if (state == STATE_NAME && System.currentTimeMillis() - lastKeyTime > 1000 && lastKeyTime != -1)
			{
				nameCursor++;
				lastKeyTime = -1;
				letterIndex = 0;
				if (nameCursor >= nameChars.length)
					nameCursor = nameChars.length - 1;
			}
			// The download runs here on the menu thread instead of in onConfirm, so "Retrieving"
			// can be painted while it waits.
			if (fetchScoresPending)
			{
				StreamConnection connection = null;
				InputStream inputStream = null;
				loadFailed = false;
				try
				{
					connection = (StreamConnection) Connector
							.open("http://highscores.example/scores/list.nsf/getlist");
					try
					{
						inputStream = connection.openInputStream();
						// Each of the 60 entries is read up to the first byte of 31 or below, or
						// end of stream. Even entries get a rank prefix of i / 2 + 1, so i = 4
						// starts with "3. ". Once the stream ends, the remaining entries hold only
						// their prefix or nothing.
						for (int i = 0; i < highScores.length; i++)
						{
							StringBuffer line;
							if (i % 2 == 0)
							{
								line = new StringBuffer((i / 2 + 1) + ". ");
							}
							else
							{
								line = new StringBuffer("");
							}
							// read() returns -1 at end of stream, which casts to (char) -1
							char ch = (char) inputStream.read();
							if (ch > 31 && ch != (char) -1)
								line.append(ch);
							while ((ch = (char) inputStream.read()) > 31 && ch != (char) -1)
							{
								if (ch > 31)
									line.append(ch);
							}
							highScores[i] = line.toString();
						}
					}
					finally
					{
						if (inputStream != null)
							inputStream.close();
						if (connection != null)
							connection.close();
					}
				}
				catch (Exception e)
				{
					System.out.println("Menu: IO Exception+" + e);
					loadFailed = true;
				}
				// On success and on failure alike the screen moves to high scores; loadFailed
				// decides whether the list or "Unable to connect" is shown.
				setState(STATE_HIGH_SCORES);
				refresh();
				fetchScoresPending = false;
			}
		}
	}

	public synchronized void paint(Graphics g)
	{
		// Clears any leftover translation, whites out the whole canvas, then centres the
		// fixed-size game area by translating half the spare width and height.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		g.translate((this.getWidth() - ZYBStar.SCREEN_WIDTH) >> 1, (this.getHeight() - ZYBStar.SCREEN_HEIGHT) >> 1);
		// Until run has started, only the white clear is drawn.
		if (!running)
			return;
		g.setColor(0, 0, 0);

		g.setFont(midlet.getLargeFont());
		if (state == STATE_MAIN)
		{
			backgroundSprite.draw(g);
			mainList.drawList(g);
		}
		else if (state == STATE_INSTRUCTIONS)
		{
			g.setFont(midlet.getMediumFont());
			backgroundSprite.draw(g);
			// Shows six lines of 16 pixels from instructionScroll. keyPressed moves the scroll in
			// steps of six, so with 30 lines the pages start at 0, 6, 12, 18 and 24.
			for (int i = 0; i < 6; i++)
			{
				g.drawString(instructionLines[i+instructionScroll], 13, 20 + (16*i), g.LEFT | g.TOP);
			}
			if (instructionScroll > 0)
			{
				scrollArrowSprite.setFrame(0);
				scrollArrowSprite.setPosition(152, 10);
				scrollArrowSprite.draw(g);
			}
			if (instructionScroll < instructionLines.length-6)
			{
				scrollArrowSprite.setPosition(152, 110);
				scrollArrowSprite.setFrame(1);
				scrollArrowSprite.draw(g);
			}
		}
		else if (state == STATE_OVERWRITE)
		{
			backgroundSprite.draw(g);
			String overText = "Overwrite old?";
			g.drawString(overText, (ZYBStar.SCREEN_WIDTH - font.stringWidth(overText)) >> 1, 35, g.LEFT | g.TOP);
			overwriteList.drawList(g);
		}
		else if (state == STATE_GENDER)
		{
			backgroundSprite.draw(g);
			String genderText = "Select gender:";
			g.drawString(genderText, (ZYBStar.SCREEN_WIDTH - font.stringWidth(genderText)) >> 1, 35, g.LEFT | g.TOP);
			genderList.drawList(g);
		}
		else if (state == STATE_NAME)
		{
			backgroundSprite.draw(g);
			String nameText = "Enter name:";
			g.drawString(nameText, (ZYBStar.SCREEN_WIDTH - font.stringWidth(nameText)) >> 1, 47, g.LEFT | g.TOP);
			int x = 49;
			// Slots are 15 pixels apart from x 49, so the six centres are 49, 64, 79, 94, 109 and
			// 124; the cursor slot gets lines at y 69 and 88.
			for (int i = 0; i < nameChars.length; i++)
			{
				String ch = "" + nameChars[i];
				if (!ch.equals(" "))
					g.drawString(ch, x - (font.stringWidth(ch) / 2), 69, g.LEFT | g.TOP);
				else
					g.fillRect(x, 73, 2, 2);
				if (nameCursor == i)
				{
					g.drawLine(x - 7, 69, x + 5, 69);
					g.drawLine(x - 7, 88, x + 5, 88);
				}
				x += 15;
			}
		}
		else if (state == STATE_APPEARANCE)
		{
			backgroundSprite.draw(g);
			g.drawString("SELECT", 18, 57, g.LEFT | g.TOP);
			if (featureIndex == 0)
				g.drawString("HAIR", 26, 74, g.LEFT | g.TOP);
			if (featureIndex == 1)
				g.drawString("EYES", 23, 74, g.LEFT | g.TOP);
			if (featureIndex == 2)
				g.drawString("MOUTH", 19, 74, g.LEFT | g.TOP);
			// currentFaces is chosen in onConfirm when a gender is picked, before name entry and
			// appearance can be reached.
			MenuScreen.positionFaces();
			for (int i = 0; i < 3; i++)
			{
				currentFaces[i].setFrame(faceSelections[i]);
				currentFaces[i].draw(g);
			}
			// The arrow marks the feature row at y 32, 60 or 88.
			arrowSprite.setPosition(158, 32 + featureIndex * 28);
			arrowSprite.draw(g);
		}
		else if (state == STATE_RETRIEVING)
		{
			backgroundSprite.draw(g);
			String retrievingText = "Retrieving";
			g.drawString(retrievingText, (ZYBStar.SCREEN_WIDTH - g.getFont().stringWidth(retrievingText)) >> 1, 57, g.LEFT | g.TOP);
			String dataText = "data...";
			g.drawString(dataText, (ZYBStar.SCREEN_WIDTH - g.getFont().stringWidth(dataText)) >> 1, 74, g.LEFT | g.TOP);
		}
		else if (state == STATE_HIGH_SCORES)
		{
			backgroundSprite.draw(g);
			if (!loadFailed)
			{
				Font f = g.getFont();
				g.setFont(midlet.getSmallFont());
				// highScoreScroll counts pairs, so page row i shows slots 2 * (i +
				// highScoreScroll) and the one after it. Steps of six allow scroll values 0 to 24,
				// which covers pairs 0 to 29.
				for (int i = 0; i < 6; i++)
				{
					g.drawString(highScores[i*2 + highScoreScroll * 2], 13, 19 + (12*i) + 12, g.LEFT
							| g.TOP);
					g.drawString(highScores[i*2 + highScoreScroll * 2 + 1], 167
							- g.getFont().stringWidth(highScores[i*2 + highScoreScroll * 2 + 1]), 19 + (12*i)
							+ 12, g.LEFT | g.TOP);
				}
				if (highScoreScroll > 0)
				{
					scrollArrowSprite.setFrame(0);
					scrollArrowSprite.setPosition(152, 10);
					scrollArrowSprite.draw(g);
				}
				if (highScoreScroll < highScores.length/2-6)
				{
					scrollArrowSprite.setPosition(152, 108);
					scrollArrowSprite.setFrame(1);
					scrollArrowSprite.draw(g);
				}
				g.setFont(f);
			}
			else
			{
				String failedText = "Unable to";
				g.drawString(failedText,
						(ZYBStar.SCREEN_WIDTH - g.getFont().stringWidth(failedText)) / 2,
						57,
						g.LEFT
								| g.TOP);
				String retryText = "connect";
				g.drawString(retryText,
						(ZYBStar.SCREEN_WIDTH - g.getFont().stringWidth(retryText)) / 2,
						74,
						g.LEFT
								| g.TOP);
			}
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}
	
	public void keyPressed(int keyCode)
	{
		if (state == STATE_INSTRUCTIONS)
		{
			if (keyCode == ZYBStar.KEY_RIGHT_SOFT)
			{
				setState(STATE_MAIN);
			}
			if (keyCode == ZYBStar.KEY_DOWN)
			{
				if (instructionScroll < instructionLines.length-7)
					instructionScroll+=6;
			}
			if (keyCode == ZYBStar.KEY_UP)
			{
				if (instructionScroll > 0)
					instructionScroll-=6;
			}
		}
		else if (state == STATE_MAIN)
		{
			mainList.handleKey(keyCode);
		}
		else if (state == STATE_OVERWRITE)
		{
			overwriteList.handleKey(keyCode);
		}
		else if (state == STATE_GENDER)
		{
			genderList.handleKey(keyCode);
		}
		else if (state == STATE_NAME)
		{
			// Multi-tap: repeating the same digit cycles that key's letters on the current slot.
			// Pressing "ABC2" five times gives A, B, C, 2, then A again. A different digit while a
			// letter is pending first moves the cursor on.
			for (int i = 0; i < digitKeyCodes.length; i++)
			{
				if (keyCode == digitKeyCodes[i])
				{
					if (lastKey != keyCode && lastKey != -1 && lastKeyTime != -1)
					{
						nameCursor++;
						lastKeyTime = -1;
						if (nameCursor >= nameChars.length)
							nameCursor = nameChars.length - 1;
						letterIndex = 0;
					}
					nameChars[nameCursor] = keyLetters[i].charAt(letterIndex);
					lastKey = keyCode;
					letterIndex++;
					lastKeyTime = System.currentTimeMillis();
					letterIndex = letterIndex % keyLetters[i].length();
					// Re-entering the same state rebuilds the right command so it reads "Clear"
					// once the cursor has left slot 0.
					setState(state);
				}
			}
			if (keyCode == ZYBStar.KEY_RIGHT_SOFT)
			{
				// At slot 0 this returns to gender selection, but the clearing below still runs on
				// the name slots.
				if (nameCursor == 0)
					setState(STATE_GENDER);
				// A letter still pending is committed first, so the step back below erases that
				// letter. For example, a pending letter on slot 2 moves the cursor to 3, then back
				// to 2, and slot 2 is blanked.
				if (System.currentTimeMillis() - lastKeyTime < 1000 && lastKeyTime != -1)
				{
					nameCursor++;
					lastKeyTime = -1;
					letterIndex = 0;
					if (nameCursor >= nameChars.length)
						nameCursor = nameChars.length - 1;
				}
				if (nameCursor < nameChars.length - 1)
				{
					
					letterIndex = 0;
					nameCursor--;
					lastKey = -1;
					if (nameCursor < 0)
						nameCursor = 0;
					nameChars[nameCursor] = ' ';
				}
				else
				{
					// On the last slot the current character is cleared in place; if it is already
					// blank, the cursor steps back and clears the one before.
					lastKey = -1;
					letterIndex = 0;
					if (nameChars[nameCursor] == ' ')
						nameCursor--;
					nameChars[nameCursor] = ' ';
				}
				setState(state);
			}
			if (keyCode == ZYBStar.KEY_LEFT_SOFT)
			{
				// Starts a fresh game: fullness falls in 1..10000, mood in 0..9999, credits 500,
				// and the name keeps all six slots, blanks included.
				gameState.fullness = 10000 - (Math.abs(random.nextInt()) % 10000);
				gameState.mood = Math.abs(random.nextInt()) % 10000;
				gameState.skill = 0;
				gameState.appearance = 0;
				gameState.gearValue = 0;
				gameState.fame = 0;
				gameState.credits = 500;
				gameState.playerName = "";
				for (int i = 0; i < gameState.gearOwned.length; i++)
				{
					gameState.gearOwned[i] = false;
				}
				gameState.lastSaveTime = System.currentTimeMillis();
				for (int i = 0; i < nameChars.length; i++)
				{
					gameState.playerName += nameChars[i];
				}
				setState(STATE_APPEARANCE);
			}
		}
		else if (state == STATE_APPEARANCE)
		{
			if (keyCode == ZYBStar.KEY_RIGHT_SOFT)
				setState(STATE_NAME);
			if (keyCode == ZYBStar.KEY_DOWN)
			{
				featureIndex++;
				if (featureIndex > 2)
					featureIndex = 2;
			}
			if (keyCode == ZYBStar.KEY_UP)
			{
				featureIndex--;
				if (featureIndex < 0)
					featureIndex = 0;
			}
			if (keyCode == ZYBStar.KEY_LEFT_SOFT)
			{
				// Accepting ends the run loop; age starts at zero and a start message is drawn at
				// random.
				looping = false;
				gameState.ageMillis = 0;
				gameState.sleepMessage = gameState.startMessages[Math.abs(random.nextInt()) % gameState.startMessages.length];
			}
			if (keyCode == ZYBStar.KEY_RIGHT)
			{
				faceSelections[featureIndex]++;
				// Left and right wrap the feature's frame within its variant count. Bird eyes
				// (genderIndex 0, feature 1) have 5 variants, so Right from 4 wraps to 0.
				faceSelections[featureIndex] %= variantCounts[genderIndex][featureIndex];
			}
			if (keyCode == ZYBStar.KEY_LEFT)
			{
				faceSelections[featureIndex]--;
				if (faceSelections[featureIndex] < 0)
					faceSelections[featureIndex] = variantCounts[genderIndex][featureIndex] - 1;
			}
		}
		else if (state == STATE_EXIT)
		{
			looping = false;
		}
		else if (state == STATE_HIGH_SCORES)
		{
			if (keyCode == ZYBStar.KEY_RIGHT_SOFT)
			{
				setState(STATE_MAIN);
			}
			if (keyCode == ZYBStar.KEY_UP)
			{
				if (highScoreScroll > 0)
					highScoreScroll-=6;
			}
			if (keyCode == ZYBStar.KEY_DOWN)
			{
				if (highScoreScroll < highScores.length / 2 - 6)
					highScoreScroll+=6;
			}
		}
	}
	
	/**
	 * Items from the main list are matched by their text, not their index, so the choice still
	 * works whether or not "Continue" is present.
	 */
	public void onConfirm(MenuList source, int selections, String menuString)
	{
		if (source == mainList)
		{
            if (menuString.equals("Instructions"))
			{
			   setState(STATE_INSTRUCTIONS);
			}
			else if (menuString.equals("New game"))
			{
				if (!saveManager.exists())
					setState(STATE_GENDER);
				else
					setState(STATE_OVERWRITE);
			}
			if (menuString.equals("Continue"))
			{
				saveManager.load(this, gameState);
				// Real time since the last save, multiplied by five, is passed to decayStats. The
				// wake message is chosen by the first stat below -10000, in the order mood,
				// fullness, skill, appearance; otherwise credits under 500 give an ok message and
				// anything else a good one.
				long deltaTime = Math.abs(System.currentTimeMillis() - gameState.lastSaveTime) * 5;
				gameState.decayStats(deltaTime, true, false);
				if (gameState.mood < -10000)
				{
					gameState.sleepMessage = gameState.badWakeMessages[Math.abs(random.nextInt()) % gameState.badWakeMessages.length];
				}
				else if (gameState.fullness < -10000)
				{
					gameState.sleepMessage = gameState.hungerMessages[Math.abs(random.nextInt()) % gameState.hungerMessages.length];
				}
				else if (gameState.skill < -10000)
				{
					gameState.sleepMessage = gameState.refuseMessages[Math.abs(random.nextInt()) % gameState.refuseMessages.length];
				}
				else if (gameState.appearance < -10000)
				{
					gameState.sleepMessage = gameState.stylistMessages[Math.abs(random.nextInt()) % gameState.stylistMessages.length];
				}
				else if (gameState.credits < 500)
				{
					gameState.sleepMessage = gameState.okWakeMessages[Math.abs(random.nextInt()) % gameState.okWakeMessages.length];
				}
				else
				{
					gameState.sleepMessage = gameState.goodWakeMessages[Math.abs(random.nextInt()) % gameState.goodWakeMessages.length];
				}
				looping = false;
				// state is assigned directly rather than through setState, so the soft-key
				// commands are left as they are while the loop ends.
				state = STATE_RETRIEVING;
			}
			if (menuString.equals("High scores"))
			{
				setState(STATE_RETRIEVING);
				refresh();
				// The flag is set only after the retrieving screen is requested; run then does the
				// download on its next tick.
				fetchScoresPending = true;
			}
			if (menuString.equals("Exit"))
			{
				looping = false;
				exitRequested = true;
			}
		}
		else if (source == overwriteList)
		{
			if (selections == 0)
				setState(STATE_GENDER);
			else
				setState(STATE_MAIN);
		}
		if (source == genderList)
		{
			// Row 0 is "Lad", which maps to genderIndex 1, matching the row order of
			// variantCounts.
			if (selections == 0)
			{
				genderIndex = 1;
				currentFaces = ladFaces;
			}
			else
			{
				genderIndex = 0;
				currentFaces = birdFaces;
			}
			setState(STATE_NAME);
		}
	}

	/**
	 * Cancelling in any list returns to the main menu.
	 */
	public void onCancel(MenuList source, int selections, String menuString)
	{
		setState(STATE_MAIN);
	}

	/**
	 * Applies the chosen frames to both face sets and returns the set for the current gender,
	 * positioned as positionFaces sets them.
	 */
	public Sprite[] currentFaceSprites()
	{
		MenuScreen.positionFaces();
		for (int i = 0; i < 3; i++)
		{
			birdFaces[i].setFrame(faceSelections[i]);
			ladFaces[i].setFrame(faceSelections[i]);
		}
		if (genderIndex == 1)
			return ladFaces;
		else
			return birdFaces;
	}

	public int[] getFaceSelections()
	{
		// Returns the live array, so later changes on this screen show through to the holder.
		return faceSelections;
	}

	
	/**
	 * Soft-key commands are turned back into soft-key codes so both input paths share keyPressed.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == rightCommand)
			keyPressed(ZYBStar.KEY_RIGHT_SOFT);
		if (command == leftCommand)
			keyPressed(ZYBStar.KEY_LEFT_SOFT);
	}
}
