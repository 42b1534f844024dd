package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
*	Checks the game subscription with the server and keeps its state
*	in a record store.
*/
public final class SubscriptionChecker extends Thread implements CommandListener {

	// Screen stages
	private static final int SC_INITIALLY = 0;
	private static final int SC_FIRSTRUN = 1;
	private static final int SC_CHECKING = 2;
	private static final int SC_INVALID = 3;
	private static final int SC_EXPIRED = 4;
	private static final int SC_CHECKEDSUB = 5;

	// Subscription states
	private static final int ST_PURCHASE = 1;
	private static final int ST_LIBERAL = 2;
	private static final int ST_CONSERVATIVE = 3;

	private long trialEndTime;
	private long validUntil;
	private int attempts;
	private int graceCount;
	private int state;

	/*
	*	Reports the status: 0 until a check has started,
	*	1 after a purchase request, otherwise 2.
	*/
	public final int getStatus() {
		// Never return positive status until subscription has been checked
		if ((screen == SC_INITIALLY) || (screen == SC_FIRSTRUN)) return (0);
		// A check has started at this point, so a pending purchase reports 1 and every other state
		// reports 2.
		if (state == ST_PURCHASE) return (1);
		return (2);
		}
	/*
	*	Launch purchase page.
	*/
	public final boolean purchase() {
		state = ST_PURCHASE;
		save();
		return (openPurchaseUrl());
		}
    int screen = SC_INITIALLY;
	GameMidlet midlet;
	/*
	*	Start a subscription check if a saved state exists,
	*	otherwise go to the first run stage.
	*/
	void begin() {
		try {
			// Opening without create only tests whether the store exists; a missing store means
			// first run.
			RecordStore r = RecordStore.openRecordStore("UN_ATTWRAP", false);
			r.closeRecordStore();
			}
		catch (RecordStoreException err) { // First Run
			setStage(SC_FIRSTRUN);
			return;
			}
		setStage(SC_CHECKING);
		start();
		} 
	/*
	*	Loads the saved state, checks with the server when needed
	*	and launches the game if the subscription is valid.
	*/
    int flags = 0;
	public final void run() {
		boolean ok = false;
		// Load the saved subscription state from the record store
		checkSubscription_ok: {
			DataInputStream d = null;
			RecordStore r = null;
			try {
				r = RecordStore.openRecordStore("UN_ATTWRAP", false);
				byte [] data = r.getRecord(1);
				d = new DataInputStream(new ByteArrayInputStream(data));
				// Field order must match save(): version, two longs, four ints. A failed read
				// leaves the remaining fields at their earlier values.
				d.readInt(); // version
				trialEndTime = d.readLong();
				validUntil = d.readLong();
				attempts = d.readInt();
				graceCount = d.readInt();
				state = d.readInt();
				flags = d.readInt();
				}
			catch (Exception e) {
				// Shouldn't ever really get here
				}
			finally {
				try { 
					if (d != null) d.close();
					}
				catch (IOException err) { } // Fail Silently
				if (r != null) try {
					r.closeRecordStore(); 
					}
				catch (RecordStoreException err) { } // Fail Silently
				}
			}

		// Determine if subscription is valid.
		// That is we might need to connect to validate or validate offline.
		ok = (state == ST_LIBERAL);	// liberal mode needs no check
		checkValid: {
			if (ok) break checkValid;
			long now = System.currentTimeMillis();
			// trialEndTime holds the last launch time set below, so a current time before it means
			// the clock moved back. validUntil = 1 makes the server check run, and graceCount = 1
			// means a failed connection gets no offline pass.
			if (trialEndTime != 0 && (now < trialEndTime)) {
				// clock was set back: force a server check without grace
				graceCount = 1;
				validUntil = 1;
				save();
				break checkValid;
				}
			// attempts counts launches since the last server reply with a future date; from 5 on,
			// every launch asks the server.
			if (attempts >= 5) break checkValid;
			if (now > validUntil) break checkValid;
			// already valid
			ok = true;
			}
		// The server is asked only when the offline check did not pass.
		if (!ok && !(ok = checkSubscription())){
			save();
			return;
		} else {
			// Records the launch time for the clock check on the next run.
			trialEndTime = System.currentTimeMillis();
			attempts++;
			save();
			try {
				screen = SC_CHECKEDSUB;
                midlet.restart();
            } catch (Throwable err) {
                // Fail Silently
            }
	}
	}	// run
	/*
	*	Saves the subscription state to the recordstore.
	*/
	void save() {
		RecordStore r = null;
		DataOutputStream d = null;
		ByteArrayOutputStream b = null;
		try {
			b = new ByteArrayOutputStream();
			d = new DataOutputStream(b);
			// Record layout version 1; run() reads the same order.
			d.writeInt(1);
			d.writeLong(trialEndTime);
			d.writeLong(validUntil);
			d.writeInt(attempts);
			d.writeInt(graceCount);
			d.writeInt(state);
			d.writeInt(flags);
			
			r = RecordStore.openRecordStore("UN_ATTWRAP", true);
		
			final byte [] data = b.toByteArray();
			// The state always lives in record 1 of the store.
			if (r.getNumRecords() > 0) r.setRecord(1, data, 0, data.length);
			else r.addRecord(data, 0, data.length);
			}		
		catch (Exception e) {
			// Shouldn't ever happen
			}
		finally {
			try { 
				if (b != null) {
					b.close();
					d.close();
					}				
				}
			catch (IOException err) { } // Fail Silently
			if (r != null) try {
				r.closeRecordStore(); 
				}
			catch (RecordStoreException err) { } // Fail Silently
			}
		}
	/*
	*	 checkSubscription
	*	   Asks the server whether the subscription is valid.
	*/
	private boolean checkSubscription() {
		HttpConnection httpc;	
		DataOutputStream dos = null;	
		DataInputStream dis = null;		
		httpc = null;
		try {			
			NetUtil.setMidlet(midlet);
			httpc = NetUtil.openConnection();
	
		  	dos = NetUtil.openOutput(httpc, 1);
		  	dos.writeUTF("ContentService"); // Service ID
		  	dos.writeInt(1);				// Version (1)
		  	dos.writeUTF("SUBSCRIPTION");	// Request (SUBSCRIPTION)
		  	dos.writeInt(0);				// Request Data
		  	dos.writeInt(0);			    // Request Data (Not Used)
		  	dos.writeUTF("");				// Language
		  	dos.close();
		  	dos = null;
		  		  	
	  		dis = NetUtil.openInput(httpc);
			// Verify the Subscription connection is valid    		
		  	int status = dis.readInt();
		  	long validDate = 0;  	
	  		// With status -20 the payload is skipped and validDate stays 0.
	  		if (status != -20) {     	  		
		  	  	dis.readInt();
		  	  	dis.readUTF();
		  	  	dis.readUTF();
		  	  	dis.readUTF();
		  	  	dis.readInt(); // Tiers     
		  	  	dis.readLong();
		  	  	dis.readInt(); // Grace Period
		  	  	long valid = dis.readLong(); // Next Assure Time	  	
		  	  	validDate = valid;
	  		}
	  		// Convert the server time into local time
	  		long now = System.currentTimeMillis();

			// Shifts the server date by now - NetUtil.referenceTime; e.g. validDate 10,000, now
			// 7,000, referenceTime 4,000 gives 13,000.
			validUntil = validDate + (now - NetUtil.referenceTime);		

			if (validUntil > now) {
				// This is a valid return code, and validUntil is the next time
				// we should go online.
				graceCount = 0;
				attempts = 0;
				// Without the SUBSCRIPTIONMODE property the state becomes liberal, and later
				// launches skip all checks.
				state = (midlet.getAppProperty("SUBSCRIPTIONMODE") == null) ? ST_LIBERAL : ST_CONSERVATIVE;
				return true;
			}
			// A past date blocks the game only in conservative mode.
			if (state != ST_CONSERVATIVE) return true;
			setStage(SC_INVALID);		// must reinstall
			graceCount = 1;
			return (false);
        	}
        catch(Exception ex) {
			}
		finally { NetUtil.closeAll(dis, dos, httpc); } 
		
		// Connection failed
        if (state == ST_CONSERVATIVE) {
        	// Conservative mode allows one offline launch; a valid server reply resets graceCount
        	// to 0.
        	if (graceCount < 1) {
        		graceCount++;
        		return (true); // working offline
        		}
        	// Failed again, show an error
        	setStage(SC_EXPIRED);
			return (false);// failed to connect

        	}

		//	Outside conservative mode a failed connection still lets the game come up.
		return (true);
	}
	private void showError(String msg) {
		
		// Display the error form and an exit button
		Command exitCommand = new Command("Exit", Command.CANCEL, 1);
		Form form = new Form("Error");
		form.append(msg);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);			
		}
	public final void commandAction(Command command, Displayable displayable){
		// Every command on the error form exits the application.
		midlet.notifyDestroyed();
		}
	
	/*  void setStage():
	 *   - Sets screen to stage and calls
	 *		  showScreen() to redraw screen 
	 *  Input:
     *  	stage -  The new stage for the display
	 *		
	*/
	private void setStage(int stage) {
		this.screen = stage;
		showScreen();
	}
		
	/*void showScreen()
	 *  Shows the form for the current stage
	 *
	 */	
	public final void showScreen(){
		
		int stage;
		// Determine the current stage
		stage = screen;	
		
		// Render the current stage
		switch (stage) {
			case SC_FIRSTRUN:
				break;
			case SC_CHECKING:
				final Form form = new Form("Validating",
				 	new Item[] {
						new StringItem(null,"Validating subscription. Please wait...")
				 		});
				Display.getDisplay(midlet).setCurrent(form);		
				break;
			case SC_INVALID:
				showError("Your subscription to this game is no longer valid. To renew go to operator.example.");		
				break;				
			case SC_EXPIRED:	 	
				showError("Unable to validate your subscription. Please try later or allow network access.");
				break;
			default:
				//	Shouldn't ever get here.
			}
		} // showScreen
		
	private boolean openPurchaseUrl() {
		try {
			// A missing property makes trim() throw, which is reported as false.
			final String url = midlet.getAppProperty("UNITYPURCHASEURL").trim();
			return (midlet.platformRequest(url));
			}
		catch (Exception err) { 
			return (false);
			}
		}
}
