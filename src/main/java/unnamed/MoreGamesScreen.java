/*
 * Shows a more-games page that cycles through four slots: three preview images and a last link
 * slot, with arrows on each side. keyPressed moves the shared index, and from it either queues a
 * text message with that slot's code and number, opens the link, or returns to the menu and drops
 * the images; paint draws from the same index. Messages are offered only when the midlet supplies
 * both codes and numbers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.MyMidlet;

public final class MoreGamesScreen 
{

	public RaceCanvas game;
	
	private Image[] images;
	
	private Image leftImage, rightImage;
	
	private boolean smsEnabled;
	
	private	int index;
	
	private	SmsMessage sms;
	
	public MoreGamesScreen(final RaceCanvas game)
	{
		this.game = game;
		try
		{
			// Slot 3, the link, has no image.
			images = new Image[4];
			for (int i = 0; i < 3; i++)
				images[i] = Image.createImage("/game" + i + ".png");
			leftImage = Image.createImage("/left.png");
			rightImage = Image.createImage("/right.png");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Codes are sent only when the JAD names them and their numbers.
		smsEnabled = MyMidlet.codeString != null && MyMidlet.numberString != null;
		if (smsEnabled)
			sms = new SmsMessage();
	}

	public final void paint(final Graphics g)
	{
		GameImages.drawBackground(g);
		g.setColor(0x00FFFFFF);
		g.drawString("MORE GAMES", RaceCanvas.centerX, 6, 0x11);
		System.out.println("curr img index: " + index + " value: " + images[index]);
		try
		{
			// Slot 3 has no image, so only the arrows are drawn for it.
			if (index < 3 && images != null && images[index] != null)
				g.drawImage(images[index], (240 - images[index].getWidth()) / 2, (320 - images[index].getHeight()) / 2, 0);
			g.drawImage(leftImage, 2, (320 - leftImage.getHeight()) / 2, 0);
			g.drawImage(rightImage, 238 - rightImage.getWidth(), (320 - rightImage.getHeight()) / 2, 0);
		} catch (Exception ex) 
		{
			ex.printStackTrace();
			System.out.println("nie zaladowano obrazkow");
		}
		
		if (smsEnabled)
			MenuScreen.drawSoftKeys(g, 3, 1);
		MenuScreen.drawSoftKeys(g, -1, 1);
	}

	public final void keyPressed(final int ev) 
	{
		if (ev == -6 && smsEnabled) 
		{
			// Slots 0 to 2 send a message; slot 3 opens the link below.
			if (sms != null && index < 3) 
			{ 
				// Only sets up the message; nothing here sends it.
				sms.sendPending = true; 
				sms.messageText = MyMidlet.codeString[index];
				sms.phoneNumber = MyMidlet.numberString[index];
				System.out.println("sms text: " + sms.messageText + " numer: " + sms.phoneNumber);
			} 
			if (index == 3)
			{
				game.midlet.destroyApp(true);
				game.midlet.openUrl("http://"+MyMidlet.wapString);	
			}
		}
		// The index wraps both ways: -4 from slot 3 goes to 0, -3 from 0 goes to 3.
		if (ev == -4) index = (index < 3 ? index + 1 : 0);
		if (ev == -3) index = (index > 0 ? index - 1 : 3);
		if (ev == -7) { game.openMenu(0, 5); clearImages(); }
		// Input is reset after every key, handled or not.
		game.resetInput();
	}

	private void clearImages()
	{
		images = null;
		leftImage = null;
		rightImage = null;
	}
	

}
