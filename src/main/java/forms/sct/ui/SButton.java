/*
 * Builds Swing buttons and labels at runtime, as siblings of this component inside its parent
 * container, for a host form that drives it through property IDs. The form first stages values
 * such as font, colours, bounds, icons and action with setProperty, which only stores them in
 * fields. It then sends ADD_BUTTON or ADD_LABEL, which reads whatever is staged at that moment,
 * creates the widget and adds it to getParent(). Staged values stay in place between adds, so
 * later widgets reuse earlier settings unless they are set again. Each button created here reports
 * clicks to actionPerformed, which records the action command and raises BUTTONPRESSED; the form
 * then reads that command back through GET_BT_PRESSED.
 */
package forms.sct.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import oracle.forms.engine.Main;
import oracle.forms.handler.IHandler;
import oracle.forms.properties.ID;
import oracle.forms.ui.CustomEvent;

/**
 * The component's own area holds no widgets; everything it creates goes into the parent, so the
 * component must already be in a container before any ADD_ call.
 */
public class SButton extends SCanvasBg implements ActionListener, FocusListener
{
	/**
	 * IDs are registered by name when the class loads, and the form refers to them by the same
	 * strings.
	 */
	public final static ID SET_FONT 			=ID.registerProperty("SET_FONT");
	public final static ID SET_BG_COLOR 		=ID.registerProperty("SET_BG_COLOR");
	public final static ID SET_FG_COLOR 		=ID.registerProperty("SET_FG_COLOR");
	public final static ID SET_CURSOR 			=ID.registerProperty("SET_CURSOR");
	public final static ID SET_TOOLTIP 			=ID.registerProperty("SET_TOOLTIP");
	public final static ID SET_LABEL 			=ID.registerProperty("SET_LABEL");	
	public final static ID SET_ALIGNMENT 		=ID.registerProperty("SET_ALIGNMENT");	
	public final static ID SET_LABEL_ICON_GAP 	=ID.registerProperty("SET_LABEL_ICON_GAP");	
	public final static ID SET_X 				=ID.registerProperty("SET_X");	
	public final static ID SET_Y 				=ID.registerProperty("SET_Y");	
	public final static ID SET_WIDTH 			=ID.registerProperty("SET_WIDTH");	
	public final static ID SET_HEIGHT 			=ID.registerProperty("SET_HEIGHT");	
	public final static ID SET_IMAGE_WIDTH 		=ID.registerProperty("SET_IMAGE_WIDTH");	
	public final static ID SET_IMAGE_HEIGHT 	=ID.registerProperty("SET_IMAGE_HEIGHT");	
	public final static ID SET_ICON 			=ID.registerProperty("SET_ICON");	
	public final static ID SET_ROLLOVER_ICON 	=ID.registerProperty("SET_ROLLOVER_ICON");	
	public final static ID SET_ENABLED 			=ID.registerProperty("SET_ENABLED");	
	public final static ID SET_IS_EXIT 			=ID.registerProperty("SET_IS_EXIT");	
	public final static ID SET_ACTION 			=ID.registerProperty("SET_ACTION");	

	/**
	 * Commands that act on the staged state or on existing siblings, rather than storing a value.
	 */
	public final static ID ADD_BUTTON 			=ID.registerProperty("ADD_BUTTON");			
	public final static ID ENABLE_BUTTON 		=ID.registerProperty("ENABLE_BUTTON");			
	public final static ID GET_BT_PRESSED 		=ID.registerProperty("GET_BT_PRESSED");	

	/**
	 * Event ID raised for every click on any button this component created.
	 */
	public final static ID BUTTONPRESSED 		=ID.registerProperty("BUTTONPRESSED");	

	/**
	 * Label counterparts of the button properties; they are consumed only by ADD_LABEL.
	 */
	public final static ID SET_LBLTEXT 			=ID.registerProperty("SET_LBLTEXT");	
	public final static ID SET_X_LABEL 			=ID.registerProperty("SET_X_LABEL");	
	public final static ID SET_Y_LABEL 			=ID.registerProperty("SET_Y_LABEL");	
	public final static ID SET_WIDTH_LABEL 		=ID.registerProperty("SET_WIDTH_LABEL");	
	public final static ID SET_HEIGHT_LABEL 	=ID.registerProperty("SET_HEIGHT_LABEL");	
	public final static ID SET_FONT_LABEL 		=ID.registerProperty("SET_FONT_LABEL");				
	public final static ID SET_BG_COLOR_LABEL 	=ID.registerProperty("SET_BG_COLOR_LABEL");			
	public final static ID SET_FG_COLOR_LABEL 	=ID.registerProperty("SET_FG_COLOR_LABEL");			
	public final static ID SET_ALIGNMENT_LABEL 	=ID.registerProperty("SET_ALIGNMENT_LABEL");
	public final static ID ADD_LABEL 			=ID.registerProperty("ADD_LABEL");						
		
	/**
	 * Static, so the counter is shared by every SButton and survives init(); only an empty
	 * SET_ACTION advances it.
	 */
	public static int BTN_NO = 0;

	private IHandler m_handler;

	/**
	 * Action command of the most recent click, reported by GET_BT_PRESSED; empty until the first
	 * click.
	 */
	private String sButtonPressed; 

	private Font btnFont;
	private Font lblFont;

	private ImageIcon btnIcon 			= null;
	private ImageIcon btnRolloverIcon 	= null;

	private int btnX;
	private int btnY;
	private int btnWidth;
	private int btnHeight;

	/**
	 * Scratch channels written by both the button and the label foreground parsers; only the Color
	 * objects built from them are read later.
	 */
	private int rFg;
	private int gFg;
	private int bFg;

	private int rBg;
	private int gBg;
	private int bBg; 

	/**
	 * Zero means "take this dimension from the image" when ADD_BUTTON scales the icons.
	 */
	private int imgNewWidth;
	private int imgNewHeight;
	private int btnLabelIconGap;

	/**
	 * The constructor and init() never set these, so they start at 0 and a label gets zero size
	 * unless SET_WIDTH_LABEL and SET_HEIGHT_LABEL are sent first.
	 */
	private int lblX;
	private int lblY;
	private int lblWidth;
	private int lblHeight;

	private String btnLabel;
	private String btnAction;
	private String btnToolTip;
	private String btnAlignment;
	private String lblAlignment;
	private String labelText;

	private boolean btnEnabled;

	/**
	 * A null colour means the new widget keeps the look and feel's default colour.
	 */
	private Color bgColor;
	private Color fgColor;
	private Color lblBgColor;
	private Color lblFgColor;

	private Cursor btnCursor;

	/**
	 * Filled in by init(); SET_IS_EXIT needs it to reach the form's frame.
	 */
	private Main mFormsMain = null;

	/**
	 * Sets the same defaults that init() sets again.
	 */
	public SButton()
	{
		btnFont = new Font("Arial", Font.PLAIN, 8);
		lblFont = new Font("Arial", Font.PLAIN, 8);

		btnX 			= 0;
		btnY 			= 0;
		btnWidth 		= 150;
		btnHeight 		= 20;
		btnLabel 		= "No Label";
		btnAction 		= "";
		sButtonPressed	= "";
		btnToolTip 		= "";
		imgNewWidth 	= 0;
		imgNewHeight 	= 0;
		btnLabelIconGap = 5;
		btnAlignment 	= "left";

		btnEnabled 		= true;

		bgColor 		= null;
		fgColor 		= null;
		lblBgColor 		= null;
		lblFgColor 		= null;
		
		btnCursor 		= new Cursor(Cursor.DEFAULT_CURSOR);

		lblAlignment 	= "left";
		labelText 		= "";

		System.out.println("Constructor worked...");
	}

	/**
	 * The handler is stored before super.init so that the applet lookup below can use it.
	 */
	public void init(IHandler handler)
	{
		m_handler = handler;
		super.init(handler);
		// The cast requires the handler's applet to be a Main; anything else throws
		// ClassCastException here.
		mFormsMain = (Main)m_handler.getApplet();

		try 
		{
		    // UIManager's look and feel is global, so every Swing component created afterwards
		    // uses the cross-platform look; if switching fails, the exception is ignored and the
		    // current look stays.
		    String lnf = UIManager.getCrossPlatformLookAndFeelClassName();
		    UIManager.setLookAndFeel(lnf);
		    SwingUtilities.updateComponentTreeUI(this);
		    
		    System.out.println("Set - Look and Feel - Cross Platform : " + UIManager.getCrossPlatformLookAndFeelClassName());
		  } 
		catch (Exception ex)
		{

		 }

		// Resets the staged values, so a re-init clears earlier settings; label geometry and
		// BTN_NO are not reset.
		btnFont = new Font("Arial", Font.PLAIN, 8);
		lblFont = new Font("Arial", Font.PLAIN, 8);

		btnX 			= 0;
		btnY 			= 0;
		btnWidth 		= 150;
		btnHeight 		= 20;
		btnLabel 		= "No Label";
		btnAction 		= "";
		sButtonPressed	= "";
		btnToolTip 		= "";
		imgNewWidth 	= 0;
		imgNewHeight 	= 0;
		btnLabelIconGap = 5;
		btnAlignment 	= "left";

		btnEnabled 		= true;

		bgColor 		= null;
		fgColor 		= null;
		lblBgColor 		= null;
		lblFgColor 		= null;
		
		btnCursor 		= new Cursor(Cursor.DEFAULT_CURSOR);

		lblAlignment 	= "left";
		labelText 		= "";

		System.out.println("init() worked...");
	}

	public void destroy()
	{
		System.out.println("Inside of 'destroy' method in 'SButton'...");

		super.destroy();
	}

	/**
	 * Values are parsed without checks, so a malformed number or a missing token throws out of
	 * this method instead of returning false. Every branch handled here yields true.
	 */
	public boolean setProperty(ID id, Object value)
	{
		boolean success = true;
		
		// Format "name,style,size"; for example "Arial,1,12" gives Arial in style 1 (Font.BOLD) at
		// 12 points.
		if (id == SET_FONT)
		{
			String string = value.toString();
			StringTokenizer st = new StringTokenizer(string, ",");
			String sFont = st.nextToken();
			int iFontStyle = Integer.parseInt(st.nextToken());
			int iFontSize = Integer.parseInt(st.nextToken());
			btnFont = new Font(sFont, iFontStyle, iFontSize);
			return success;
		}

		if (id == SET_FONT_LABEL)
		{
			String string = value.toString();
			StringTokenizer st = new StringTokenizer(string, ",");
			String sFont = st.nextToken();
			int iFontStyle = Integer.parseInt(st.nextToken());
			int iFontSize = Integer.parseInt(st.nextToken());
			lblFont = new Font(sFont, iFontStyle, iFontSize);
			return success;
		}

		if (id == SET_LABEL)
		{
			btnLabel =  value.toString();
			return success;
		}
		if (id == SET_LBLTEXT)
		{
			labelText =  value.toString();
			return success;
		}	
		if (id == SET_ALIGNMENT)
		{
			// The text is only trimmed here; ADD_BUTTON compares it ignoring case.
			btnAlignment =  value.toString().trim();
			return success;
		}	
		if (id == SET_ALIGNMENT_LABEL)
		{
			lblAlignment =  value.toString().trim();
			return success;
		}		

		if (id == SET_LABEL_ICON_GAP)
		{
			// Integer values are trimmed before parsing, so " 40 " gives 40.
			btnLabelIconGap =  Integer.parseInt(value.toString().trim());
			return success;
		}	
		if (id == SET_X)
		{
			btnX =  Integer.parseInt(value.toString().trim());
			return success;
		}	
		if (id == SET_Y)
		{
			btnY =  Integer.parseInt(value.toString().trim());
			return success;
		}	
		if (id == SET_X_LABEL)
		{
			lblX =  Integer.parseInt(value.toString().trim());
			return success;
		}
		if (id == SET_Y_LABEL)
		{
			lblY =  Integer.parseInt(value.toString().trim());
			return success;
		}				
		if (id == SET_WIDTH)
		{
			btnWidth =  Integer.parseInt(value.toString().trim());
			System.out.println("Set Width... : " + btnWidth); 
			return success;
		}	
		if (id == SET_HEIGHT)
		{
			btnHeight =  Integer.parseInt(value.toString().trim());
			return success;
		}
		if (id == SET_WIDTH_LABEL)
		{
			lblWidth =  Integer.parseInt(value.toString().trim());
			System.out.println("Set Width Label... : " + lblWidth); 
			return success;
		}	
		if (id == SET_HEIGHT_LABEL)
		{
			lblHeight =  Integer.parseInt(value.toString().trim());
			return success;
		}
		if (id == SET_TOOLTIP)
		{
			btnToolTip =  value.toString().trim();
			return success;
		}	
		if (id == SET_IMAGE_WIDTH)
		{
			imgNewWidth =  Integer.parseInt(value.toString().trim());
			return success;
		}	
		if (id == SET_IMAGE_HEIGHT)
		{
			imgNewHeight =  Integer.parseInt(value.toString().trim());
			return success;
		}	
		// Matches ignoring case; "pointer" and any unknown name both give the default arrow.
		if (id == SET_CURSOR)
		{
			if (value.toString().equalsIgnoreCase("hand"))
			{
				btnCursor = new Cursor(Cursor.HAND_CURSOR);
			}
			else if (value.toString().equalsIgnoreCase("wait"))
			{
				btnCursor = new Cursor(Cursor.WAIT_CURSOR);
			}
			else if (value.toString().equalsIgnoreCase("text"))
			{
				btnCursor = new Cursor(Cursor.TEXT_CURSOR);
			}
			else if (value.toString().equalsIgnoreCase("pointer"))
			{
				btnCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			}
			else
			{
				btnCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			}
			return success;
		}
		if (id == SET_ENABLED)
		{
			// Only "true" in any case enables the button; any other text, such as "yes", disables
			// it.
			if (value.toString().equalsIgnoreCase("true"))
			{
				this.btnEnabled =  true;
			}
			else
			{
				this.btnEnabled =  false;
			}
			return success;
		}
		// An empty value, or one of only spaces, makes a generated command "BTN_1", "BTN_2", ...
		// from the static counter, which is shared by every SButton instance.
		if (id == SET_ACTION)
		{
			if (!value.toString().trim().equals(""))
			{
				btnAction =  value.toString().trim();
			}
			else
			{
				// No action given: generate a numbered one
				BTN_NO++;
				btnAction 		=  "BTN_" + BTN_NO;
			}
				
			return success;
		}
		if (id == SET_ICON)
		{
			// The value is first tried as a URL; text without a scheme, such as "images/ok.gif",
			// throws MalformedURLException and is loaded as a file path instead.
			try
			{
				URL url = new URL(value.toString().trim());
				btnIcon =  new ImageIcon(url);
			}
			catch(MalformedURLException e)
			{
				btnIcon =  new ImageIcon(value.toString().trim());
			}
			return success;
		}			
		if (id == SET_ROLLOVER_ICON)
		{
			try
			{
				URL url = new URL(value.toString().trim());		
				btnRolloverIcon =  new ImageIcon(url);
			}
			catch(MalformedURLException e)
			{
				btnRolloverIcon =  new ImageIcon(value.toString().trim());
			}
			return success;
		}
		if (id == SET_FG_COLOR)
		{
			// Format "r,g,b", for example "255,0,0" for red; Color rejects a channel outside 0–255
			// with IllegalArgumentException.
			String sColor =  value.toString().trim();
			StringTokenizer st = new StringTokenizer(sColor, ",");
			rFg =  Integer.parseInt(st.nextToken());
			gFg =  Integer.parseInt(st.nextToken());
			bFg =  Integer.parseInt(st.nextToken());
			fgColor = new Color(rFg, gFg, bFg);
			return success;
		}
		if (id == SET_BG_COLOR)
		{
			String sColor =  value.toString().trim();
			StringTokenizer st = new StringTokenizer(sColor, ",");
			rBg =  Integer.parseInt(st.nextToken());
			gBg =  Integer.parseInt(st.nextToken());
			bBg =  Integer.parseInt(st.nextToken());
			bgColor = new Color(rBg, gBg, bBg);
			return success;
		}
		if (id == SET_FG_COLOR_LABEL)
		{
			String sColor =  value.toString().trim();
			StringTokenizer st = new StringTokenizer(sColor, ",");
			// Reuses the button's channel fields; fgColor was built earlier and is not changed by
			// this.
			rFg =  Integer.parseInt(st.nextToken());
			gFg =  Integer.parseInt(st.nextToken());
			bFg =  Integer.parseInt(st.nextToken());
			lblFgColor = new Color(rFg, gFg, bFg);
			return success;
		}
		if (id == SET_BG_COLOR_LABEL)
		{
			String sColor =  value.toString().trim();
			StringTokenizer st = new StringTokenizer(sColor, ",");
			rBg =  Integer.parseInt(st.nextToken());
			gBg =  Integer.parseInt(st.nextToken());
			bBg =  Integer.parseInt(st.nextToken());
			lblBgColor = new Color(rBg, gBg, bBg);
			return success;
		}		
		if (id == ENABLE_BUTTON)
		{
			String action = value.toString().trim();
			System.out.println("Enabling button : " + action);
			
			// Scans the siblings in order and enables the first JButton whose action command
			// matches ignoring case, so among duplicate commands only the first one found is
			// enabled.
			Component[] components = this.getParent().getComponents();
	        int i;
	        for(i=0; i<components.length; i++) 
	        {
	        	if (components[i] instanceof JButton) 
	            {
	               JButton button = (JButton)components[i];
	               if(button.getActionCommand().equalsIgnoreCase(action))
	   			   {
	            	   button.setEnabled(true);	            	   
	            	   break;
	   			   }
	            }
	        }
	        
	        // When the loop ends without a break, i equals the array length, which marks that
	        // nothing matched.
	        if(i == components.length)
	        {
	        	System.out.println("No button found to enable... ");
	        }
			
			return success;
		}
		if (id == SET_IS_EXIT)
		{
			String isExit = value.toString().trim();
			System.out.println("Is Exit Button : " + isExit);
			
			// Only "true" in any case disposes the form's frame; any other value only prints it.
			if(isExit.equalsIgnoreCase("true"))
			{
				System.out.println("Exiting Application...");
				mFormsMain.getFrame().dispose();
				try 
				{
					this.finalize();
				} 
				catch (Throwable e) 
				{
				}
			}			
			
			return success;
		}
		if (id == ADD_BUTTON)
		{
			System.out.println("Creating Button...");
			// The label text is read from btnLabel at this moment, so SET_LABEL must come before
			// ADD_BUTTON.
			JButton btnDynamic = new JButton(btnLabel);
			int stagedWidth = imgNewWidth;
			int stagedHeight = imgNewHeight;

			if (btnIcon != null)
			{
				Image img = btnIcon.getImage();

				// The scaled size is written into imgNewWidth/imgNewHeight, so it carries over to
				// the rollover icon; the staged size is put back after both icons, so later
				// ADD_BUTTON calls work out their own. Example: width 32 set, height 0, a 64x48
				// image gives height 48*32/64 = 24, and the next button again has 32 and 0.
				if (imgNewWidth == 0 && imgNewHeight == 0)
				{
					imgNewWidth = btnIcon.getIconWidth();
					imgNewHeight = btnIcon.getIconHeight();
				}
				else if (imgNewWidth != 0 && imgNewHeight == 0)
				{
					imgNewHeight = (img.getHeight(null)*imgNewWidth)/img.getWidth(null);
				}
				else if (imgNewWidth == 0 && imgNewHeight != 0)
				{
					imgNewWidth = (img.getWidth(null)*imgNewHeight)/img.getHeight(null);
				}
				Image newimg = img.getScaledInstance(imgNewWidth, imgNewHeight,  Image.SCALE_SMOOTH);

				btnDynamic.setIcon(new ImageIcon(newimg));
			
			}

			// If a main icon was scaled just before, imgNewWidth and imgNewHeight already hold its
			// size, so the rollover image is scaled to that same size; without a main icon, its
			// own size rules apply.
			if (btnRolloverIcon != null)
			{
				Image img = btnRolloverIcon.getImage();
				if (imgNewWidth == 0 && imgNewHeight == 0)
				{
					imgNewWidth = btnRolloverIcon.getIconWidth();
					imgNewHeight = btnRolloverIcon.getIconHeight();
				}
				else if (imgNewWidth != 0 && imgNewHeight == 0)
				{
					imgNewHeight = (img.getHeight(null)*imgNewWidth)/img.getWidth(null);
				}
				else if (imgNewWidth == 0 && imgNewHeight != 0)
				{
					imgNewWidth = (img.getWidth(null)*imgNewHeight)/img.getHeight(null);
				}
				Image newimg = img.getScaledInstance(imgNewWidth, imgNewHeight,  Image.SCALE_SMOOTH);

				btnDynamic.setRolloverIcon(new ImageIcon(newimg));			
			}
			imgNewWidth = stagedWidth;
			imgNewHeight = stagedHeight;

			// "left" and "right" match ignoring case; "center" and any other text centre the
			// content, unlike labels, where unknown text aligns left.
			if (btnAlignment.equalsIgnoreCase("left"))
			{
				btnDynamic.setHorizontalAlignment(SwingConstants.LEFT); 
			}
			else if (btnAlignment.equalsIgnoreCase("right"))
			{
				btnDynamic.setHorizontalAlignment(SwingConstants.RIGHT); 
			}
			else
			{
				btnDynamic.setHorizontalAlignment(SwingConstants.CENTER); 
			}

			System.out.println("Setting Other Parameters...");
			btnDynamic.setIconTextGap(btnLabelIconGap);
			btnDynamic.setToolTipText(btnToolTip);		//Setting ToolTip Text
			btnDynamic.setCursor(btnCursor);			//Setting Cursor		

			if (fgColor != null)
			{
				btnDynamic.setForeground(fgColor);	//Setting Foreground		
			}

			if (bgColor != null)
			{
				btnDynamic.setBackground(bgColor);	//Setting Background		
			}

			btnDynamic.setFont(btnFont);		     	//Setting Font
			
			btnDynamic.setEnabled(this.btnEnabled);		//Setting Button Enable/Disable

			// This command is the key ENABLE_BUTTON searches for and the value GET_BT_PRESSED
			// returns after a click.
			btnDynamic.setActionCommand(this.btnAction); //Setting Action
			
			// All created buttons share this one listener, so clicks from any of them end in
			// actionPerformed.
			btnDynamic.addActionListener(this);	//Action Listener

			// Coordinates are relative to the parent container the button is added to.
			btnDynamic.setBounds(this.btnX, this.btnY, this.btnWidth, this.btnHeight);
			
			System.out.println("Adding Button to Parent Container...");

			// Throws NullPointerException if this component has no parent yet.
			getParent().add(btnDynamic);	
			return success;
		}

		if (id == ADD_LABEL)
		{
			System.out.println("Creating Label...");
			JLabel lblDynamic = new JLabel(labelText);
			lblDynamic.setFont(lblFont);		     	//Setting Font
			
			if (lblFgColor != null)
			{
				lblDynamic.setForeground(lblFgColor);	//Setting Foreground		
			}

			if (lblBgColor != null)
			{
				// A JLabel is not opaque by default, so it is made opaque for the colour to show.
				lblDynamic.setOpaque(true);
				lblDynamic.setBackground(lblBgColor);	//Setting Background		
			}

			// "center" and "right" match ignoring case; anything else, including the default,
			// aligns left.
			if (lblAlignment.equalsIgnoreCase("center"))
			{
				lblDynamic.setHorizontalAlignment(SwingConstants.CENTER);
			}
			else if (lblAlignment.equalsIgnoreCase("right"))
			{
				lblDynamic.setHorizontalAlignment(SwingConstants.RIGHT); 
			}
			else
			{
				lblDynamic.setHorizontalAlignment(SwingConstants.LEFT); 
			}

			lblDynamic.setBounds(this.lblX, this.lblY, this.lblWidth, this.lblHeight);
			
			System.out.println("Adding Label to Parent Container...");

			// ADD_LABEL does not reach the superclass; it ends with success still true.
			getParent().add(lblDynamic);
		}
		else
		{
			// Any ID not matched above goes to the superclass, and its result is returned.
			success = super.setProperty(id, value);
		}

		return success;
	}

	/**
	 * GET_BT_PRESSED returns the last recorded command, or an empty string before the first click;
	 * other IDs go to the superclass.
	 */
	public Object getProperty(ID id) 
	{
		if (id == GET_BT_PRESSED)
		{
			return ("" + sButtonPressed);
		}
		
		return super.getProperty(id);
	}
	
	/**
	 * The command is stored before dispatching, so a handler that reads GET_BT_PRESSED while
	 * handling this event sees this click; with several buttons, only the latest click is kept.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		sButtonPressed = ae.getActionCommand();
		
		CustomEvent ce = new CustomEvent(m_handler, SButton.BUTTONPRESSED);
			
		dispatchCustomEvent(ce);
		
	}
	/**
	 * Requests focus only when the event is for this component itself, then passes the event to
	 * the handler as FOCUS_EVENT; any exception from the handler is ignored.
	 */
	public void focusGained(FocusEvent fe)
	{
	    if(fe.getComponent() == this)
	        fe.getComponent().requestFocus();
	    try
	    {
	        m_handler.setProperty(FOCUS_EVENT, fe);
	    }
	    catch(Exception exception) { }
	}

	/**
	 * Losing focus is not reported to the handler.
	 */
	public void focusLost(FocusEvent fe)
	{
	}
}
